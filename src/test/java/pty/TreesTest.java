/*
 * Checks reading, writing and rearranging trees. Newick files load into rooted trees, which are
 * written back, reloaded to a fixed point and turned into unrooted trees. Unrooted trees are
 * re-rooted at each node and at their centroid, and the nearest-neighbour interchanges across one
 * edge are listed. The helpers write Newick text to a temporary file for the file-based loaders
 * and build the unordered taxon pairs that key branchLengths.
 */
package pty;

import static org.junit.Assert.*;

import fig.basic.UnorderedPair;

import goblin.Taxon;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import nuts.io.IO;
import nuts.math.Graphs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TreesTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private File newick(String text) throws Exception
  {
    File file = tmp.newFile();
    IO.writeToDisk(file, text);
    return file;
  }

  /**
   * Builds the unordered pair of taxa used as the key of an edge in branchLengths.
   */
  private static UnorderedPair<Taxon, Taxon> edge(String a, String b)
  {
    return new UnorderedPair<Taxon, Taxon>(new Taxon(a), new Taxon(b));
  }

  @Test public void newickRoundTripKeepsNamesTopologyAndLengths() throws Exception
  {
    File file = newick("((A:1.0,B:2.0)AB:0.5,\n (C:0.25,D:3.0):1.5,E:0.75)root;\n");
    String written = RootedTree.Util.toNewick(RootedTree.Util.load(file));
    // The unnamed internal node receives the name internal_0 and the line break is dropped, so the
    // output differs from the input but stays stable on a second round trip.
    assertEquals("((A:1.0,B:2.0)AB:0.5,(C:0.25,D:3.0)internal_0:1.5,E:0.75)root;", written);
    assertEquals(written, RootedTree.Util.toNewick(RootedTree.Util.load(newick(written))));
    UnrootedTree unrooted = UnrootedTree.fromNewick(file);
    assertEquals(Arrays.asList(new Taxon("A"), new Taxon("B"), new Taxon("C"), new Taxon("D"), new Taxon("E")), unrooted.leaves());
    // In the unrooted form, the edge from root to the renamed node keeps its length of 1.5.
    assertEquals(1.5, unrooted.branchLengths.get(edge("root", "internal_0")), 0.0);

    List<Taxon> taxa = Arrays.asList(new Taxon("t1"), new Taxon("t2"), new Taxon("t3"), new Taxon("t4"));
    RootedTree random = RootedTree.Util.random(new Random(1), taxa);
    // A rooted binary tree on four taxa has 4 leaves and 3 internal nodes, 7 in all.
    assertEquals(7, random.topology().nodes().size());
    assertEquals(taxa.size(), random.getUnrooted().nTaxa());
    for (double length : random.branchLengths().values())
      assertTrue(length > 0);
    String randomNewick = RootedTree.Util.toNewick(random);
    assertEquals(randomNewick, RootedTree.Util.toNewick(RootedTree.Util.load(newick(randomNewick))));
  }

  @Test public void reRootingKeepsTheEdgesAndTheirLengths() throws Exception
  {
    // A caterpillar: x0 to x4 form a path, with one leaf off each of x0 to x3 and two off x4,
    // making eleven nodes.
    UnrootedTree tree = UnrootedTree.fromNewick(newick("(A:1,(B:2,(C:3,(D:4,(E:5,F:6)x4:7)x3:8)x2:9)x1:10)x0;"));
    // Re-rooting at every node, leaves included, and converting back must give the same edge set
    // and the same branch lengths.
    for (Taxon root : tree.getTopology().vertexSet()) {
      RootedTree rooted = tree.reRootAtNode(root);
      assertEquals(root, rooted.topology().getContents());
      UnrootedTree back = rooted.getUnrooted();
      assertEquals(Graphs.edgeSet(tree.getTopology()), Graphs.edgeSet(back.getTopology()));
      assertEquals(tree.branchLengths, back.branchLengths);
    }
    // removing x2 leaves components of 4, 1 and 5 nodes; any other node leaves one of 6 or more
    RootedTree centroid = RootedTree.Util.centroidRooting(tree);
    assertEquals(new Taxon("x2"), centroid.topology().getContents());
    // A rooted tree stores each edge length on the child, so child x3 carries the length 8 of edge
    // x2–x3.
    assertEquals(8.0, centroid.branchLengths().get(new Taxon("x3")), 0.0);
  }

  @Test public void nniNeighboursSwapOneSubtreeAcrossTheEdge() throws Exception
  {
    // u joins A, B and v, and v joins C and D, so the edge u–v has two subtrees on each side.
    UnrootedTree tree = UnrootedTree.fromNewick(newick("(A:1,B:2,(C:3,D:4)v:5)u;"));
    List<UnrootedTree> nbrs = tree.topologicalNeighbors(edge("u", "v"));
    assertEquals(2, nbrs.size());
    String[] swapped = {"C", "D"};
    for (int i = 0; i < 2; i++) {
      UnrootedTree nbr = nbrs.get(i);
      assertTrue(nbr.getTopology().hasEdge(new Taxon("u"), new Taxon(swapped[i])));
      assertTrue(nbr.getTopology().hasEdge(new Taxon("v"), new Taxon("A")));
      assertFalse(nbr.getTopology().hasEdge(new Taxon("u"), new Taxon("A")));
      assertEquals(1.0, nbr.branchLengths.get(edge("v", "A")), 0.0);
      // Swapping A with C or with D gives the two neighbours; each moved leaf keeps its own branch
      // length, 3 for C and 4 for D.
      assertEquals(i == 0 ? 3.0 : 4.0, nbr.branchLengths.get(edge("u", swapped[i])), 0.0);
      assertEquals(5.0, nbr.branchLengths.get(edge("u", "v")), 0.0);
      assertEquals(5, nbr.branchLengths.size());
    }
    // Computing the neighbours leaves the original tree untouched.
    assertTrue(tree.getTopology().hasEdge(new Taxon("u"), new Taxon("A")));
  }
}
