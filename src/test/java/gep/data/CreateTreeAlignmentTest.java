package gep.data;

import static org.junit.Assert.*;

import fig.exec.Execution;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import goblin.Taxon;
import nuts.io.IO;
import nuts.util.Arbre;

import org.junit.Test;

import pty.RootedTree;

import testutil.Capture;

/**
 * Builds 8 randomly mutated copies of one RNA sequence as FASTA and runs CreateTreeAlignment with
 * nTaxa 5. The written newick tree must have 5 leaves and no negative branch lengths, and every
 * leaf must appear by name in the written MSF file.
 */
public class CreateTreeAlignmentTest
{
  /** 5 of 8 aligned RNA sequences: the MSF and the PhyML tree hold the same 5 taxa */
  @Test public void writesAlignmentAndTreeOfTheDrawnTaxa() throws Exception
  {
    File dir = Files.createTempDirectory("gutell").toFile();
    Random rand = new Random(2);
    StringBuilder fasta = new StringBuilder();
    String base = "ACGUUGCAAGCUAGCUUAGCGAUCGAUGCAUCGGAUCGAUCGAUUAGC";
    for (int i = 0; i < 8; i++) {
      char[] seq = base.toCharArray();
      // Ten random positions each get a random base or gap, so the sequences differ and carry
      // gaps; a position can be hit twice.
      for (int k = 0; k < 10; k++) seq[rand.nextInt(seq.length)] = "ACGU-".charAt(rand.nextInt(5));
      fasta.append(">seq" + i + "\n" + new String(seq) + "\n");
    }
    IO.writeToDisk(new File(dir, "all.fasta"), fasta.toString());
    Capture.out(() -> CreateTreeAlignment.main(new String[] {"-gutellLocation", dir + "/all.fasta", "-nTaxa", "5"}));
    RootedTree tree = RootedTree.Util.load(new File(Execution.getFile("tree.newick")));
    Set<String> leaves = new HashSet<String>();
    for (Taxon leaf : tree.topology().leaveContents()) leaves.add(leaf.toString());
    assertEquals(5, leaves.size());
    for (Arbre<Taxon> node : tree.topology().nodes())
      if (!node.isRoot()) assertTrue(tree.branchLengths().get(node.getContents()) >= 0);
    String msf = IO.f2s(new File(Execution.getFile("msa.msf")));
    // The space after the name stops a longer name that merely starts with the leaf's name from
    // counting.
    for (String leaf : leaves) assertTrue(msf, msf.contains("Name: " + leaf + " "));
  }
}
