/*
 * Builds a root with two derived words and checks the alignments their derivations induce. It then
 * scores a parsed CLUSTAL alignment against them and round-trips that alignment through an MSF
 * file.
 */
package ma;

import static org.junit.Assert.*;

import java.io.File;

import goblin.DerivationTree.Derivation;
import goblin.DerivationTree.DerivationNode;
import goblin.Taxon;

import nuts.util.Arbre;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MultiAlignmentTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test public void derivationsInduceTheColumnsThatAreScoredAndSavedAsMsf() throws Exception
  {
    Arbre<DerivationNode> root = Arbre.arbre(new DerivationNode(new Taxon("R"), "kata"));
    // Ancestors give a root index per position, or -1 for an insertion: in xkta, x is inserted, k
    // and t come from 0 and 2, a from 3, so the root's a at 1 is deleted.
    root.addLeaves(Arbre.arbre(new DerivationNode(new Taxon("A"), "kat", new Derivation(new int[] {0, 1, 2}, "kata", "kat"))),
        Arbre.arbre(new DerivationNode(new Taxon("B"), "xkta", new Derivation(new int[] {-1, 0, 2, 3}, "kata", "xkta"))));

    MultiAlignment leaves = MultiAlignment.inducedMultiAlignment(root);
    assertEquals("A\t.kat.\nB\txk.ta\n", leaves.toString());
    assertEquals("R\t.kata\nA\t.kat.\nB\txk.ta\n", MultiAlignment.fullInducedMultiAlignment(root).toString());

    MultiAlignment guess = MultiAlignment.parseALNStringToMultiAlignment("CLUSTAL W\n\nA  -kat-\nB  xkt-a\n    * \n", "");
    assertEquals(leaves.getSequences(), guess.getSequences());
    // Columns 0, 1 and 4 match gold and columns 2 and 3 do not, giving 3/5.
    assertEquals(3.0 / 5, leaves.columnScore(guess), 1e-12);
    // Gold aligns k-k and t-t; the guess keeps k-k but pairs a with t instead, giving 1/2.
    assertEquals(1.0 / 2, leaves.sumOfPairsScore(guess), 1e-12);

    File msf = tmp.newFile("a.msf");
    guess.saveToMSF(msf);
    assertEquals(guess, MSAParser.parseMSA(msf).toMultiAlignmentObject());
  }
}
