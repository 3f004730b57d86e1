/*
 * Loads a two-taxon FASTA file and tree through PhylogeneticHeldoutDataset.loadData twice, first
 * holding out nothing and then every observed character. Each time it checks the truncated,
 * one-hot coded observations and the held-out map.
 */
package conifer.ml.data;

import static org.junit.Assert.*;

import fig.basic.Pair;

import goblin.Taxon;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PhylogeneticHeldoutDatasetTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test public void fastaIsTruncatedMissingStaysMissingAndHeldOutCharactersAreHidden() throws Exception
  {
    File fasta = tmp.newFile("alignment.fasta");
    // A's sequence, acguNAA over two lines, and B's, ACGT-CCC, are both cut to maxNSites = 6
    // sites.
    Files.write(fasta.toPath(), ">A first\nacg\nuNAA\n>B\nACGT-CCC\n".getBytes());
    File newick = tmp.newFile("tree.newick");
    Files.write(newick.toPath(), "(A:0.1,B:0.2)r;".getBytes());
    PhylogeneticHeldoutDataset.PhylogeneticHeldoutDatasetOptions options = new PhylogeneticHeldoutDataset.PhylogeneticHeldoutDatasetOptions();
    options.alignmentFile = fasta.getPath();
    options.treeFile = newick.getPath();
    options.maxNSites = 6;

    options.holdOutFre = 0;
    PhylogeneticHeldoutDataset data = PhylogeneticHeldoutDataset.loadData(options);
    assertEquals(6, data.obs.nSites());
    assertEquals(2, data.rootedTree.topology().leaves().size());
    double[][] a = data.obs.observations().get(new Taxon("A"));
    assertArrayEquals(new double[] {0, 0, 0, 1}, a[3], 0.0); // u is T
    assertArrayEquals(new double[] {1, 1, 1, 1}, a[4], 0.0); // N is missing
    assertEquals(3, data.indexer.o2i('T'));
    assertTrue(data.heldOut.heldout.isEmpty());

    options.holdOutFre = 1;
    data = PhylogeneticHeldoutDataset.loadData(options);
    // every observed character (6 + 6, less the N and the -) is held out and hidden
    assertEquals(10, data.heldOut.heldout.size());
    // Held-out entries map (taxon, site) to the character's index: A's site 1 is c, index 1.
    assertEquals(Integer.valueOf(1), data.heldOut.heldout.get(Pair.makePair(new Taxon("A"), 1)));
    // B's site 4 is the gap, which stays missing and is not held out, while site 5, C, is hidden
    // as all ones.
    assertFalse(data.heldOut.heldout.containsKey(Pair.makePair(new Taxon("B"), 4)));
    assertArrayEquals(new double[] {1, 1, 1, 1}, data.obs.observations().get(new Taxon("B"))[5], 0.0);
  }
}
