/*
 * Writes small evaluation files of ID, TRUTH, guess and LOSS records. It runs ReadEval on two such
 * files and ReadEvals on per-iteration files in .exec directories, then checks the printed losses.
 * Losses are recomputed as edit distances from the words and do not come from the LOSS lines,
 * which is why the 7s in SYS2 never show up.
 */
package goblin;

import static org.junit.Assert.*;

import goblin.DerivationTree.Derivation;
import goblin.DerivationTree.DerivationNode;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import nuts.util.Arbre;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.Capture;

public class ReadEvalTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Records may be separated by a ---- line.
   */
  private static final String SYS1 = "ID w1\nTRUTH kata\nGOBLIN kata\nLOSS 0\n----\nID w2\nTRUTH pelu\nGOBLIN pel\nLOSS 1\n";
  /**
   * The stated LOSS of 7 differs from the edit distances 1 and 4 that ReadEval reports for kada
   * and xyz.
   */
  private static final String SYS2 = "ID w1\nTRUTH kata\nBASE kada\nLOSS 7\nID w2\nTRUTH pelu\nBASE xyz\nLOSS 7\n";

  private String write(String name, String contents) throws Exception
  {
    File file = new File(tmp.getRoot(), name);
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), contents);
    return file.getPath();
  }

  @Test public void comparesTwoSystemsWithRecomputedLosses() throws Exception
  {
    String f1 = write("sys1.eval", SYS1), f2 = write("sys2.eval", SYS2);
    CognateSet cs = new CognateSet();
    for (String id : new String[] {"w1", "w2"})
    {
      Arbre<DerivationNode> tree = Arbre.arbre(new DerivationNode(new Taxon("P"), "kata"), Arrays.asList(
          Arbre.arbre(new DerivationNode(new Taxon("A"), "kat", new Derivation(new int[] {0, 1, 2}, "kata", "kat")))));
      // Each cognate tree has P above an observed A; ReadEval prints it under the matching record
      // when the cognate set path is the third argument.
      cs.addCognate(new CognateId(id), tree, new ObservationsTracker(Arrays.asList(new Taxon("A"))));
    }
    String csPath = new File(tmp.getRoot(), "x.CognateSet").getPath();
    CognateSet.saveCognateSet(cs, csPath);
    String out = Capture.out(() -> ReadEval.main(new String[] {f1, f2, csPath}));
    assertTrue(out.contains("Id:w2\nTruth:pelu\nGOBLIN pel (1.0)\nBASE xyz (4.0)\n(P:kata A:kat)\n----"));
    // GOBLIN's losses 0 and 1 give a mean of 0.5; divided by gold length 4 they are 0 and 0.25,
    // with mean 0.125.
    assertTrue(out.contains("Mean loss of GOBLIN:0.5 (norm:0.125)"));
    // BASE costs 1 for kada and 4 for xyz against pelu, a mean of 2.5; per length 0.25 and 1 give
    // 0.625.
    assertTrue(out.contains("Mean loss of BASE:2.5 (norm:0.625)"));
    // A third argument of v switches to CSV rows: the quoted id, the truth, then each guess
    // followed by its loss.
    String csv = Capture.out(() -> ReadEval.main(new String[] {f1, f2, "v"}));
    assertTrue(csv.contains("\"w1\",kata,kata,0.0,kada,1.0\n"));
  }

  /** w3 has no gold word: it counts in the mean loss but not in the mean loss per length. */
  @Test public void emptyGoldWordsStayOutOfTheNormalizedMean() throws Exception
  {
    String f1 = write("sys1.eval", SYS1 + "ID w3\nTRUTH\nGOBLIN ka\nLOSS 2\n");
    String f2 = write("sys2.eval", SYS2 + "ID w3\nTRUTH\nBASE x\nLOSS 1\n");
    String out = Capture.out(() -> ReadEval.main(new String[] {f1, f2}));
    // Adding w3 gives losses 0, 1 and 2 with mean 1.0, while the normalised mean stays 0.125 over
    // w1 and w2.
    assertTrue(out, out.contains("Mean loss of GOBLIN:1.0 (norm:0.125)"));
    // For BASE, x against the empty gold costs 1, so (1 + 4 + 1) / 3 = 2.0.
    assertTrue(out, out.contains("Mean loss of BASE:2.0 (norm:0.625)"));
  }

  @Test public void readEvalsTablesTheMeanLossPerIteration() throws Exception
  {
    String base = write("base.eval", SYS1);
    write("e1.exec/GOBLIN-0.eval", SYS1);
    write("e1.exec/GOBLIN-1.eval", SYS2);
    write("e2.exec/GOBLIN-0.eval", SYS2);
    String e1 = new File(tmp.getRoot(), "e1").getPath(), e2 = new File(tmp.getRoot(), "e2").getPath();
    // ReadEvals reads GOBLIN-<i>.eval from each experiment prefix's .exec directory, listed after
    // the baseline file.
    String[] lines = Capture.out(() -> ReadEvals.main(new String[] {"2", base, e1, e2})).split("\n");
    // The row for iteration 0 starts with 0.5 for e1 (SYS1) and then 2.5 for e2 (SYS2).
    assertEquals("0.5\t2.5\t", lines[1].substring(0, lines[1].indexOf("\t1.5") + 1));
    // Iteration 1 exists only for e1 (SYS2, 2.5), so e2 reports NaN.
    assertTrue(lines[2].startsWith("2.5\tNaN\t"));
  }
}
