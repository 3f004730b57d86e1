/*
 * Checks sum-product inference on trees and forests. The demo main must print a log partition
 * function, pass its local consistency check and agree with Baum-Welch. A hand-built potential is
 * compared with brute-force enumeration for moments and logZ, and the shape helpers in Graphs are
 * checked.
 */
package nuts.math;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.Capture;

public class TreeSumProdTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test public void mainAgreesWithBaumWelch() throws Exception
  {
    String out = Capture.out(() -> TreeSumProd.main(new String[0]));
    assertTrue(out.contains("log z=" + Math.log(16)));
    assertTrue(out.contains("Local consistency... PASSED"));
    // The numbers printed after "NEW:" and "OLD:" are extracted and must agree to 1e-12.
    String newZ = out.replaceAll("(?s).*NEW:(\\S+).*", "$1"), oldZ = out.replaceAll("(?s).*OLD:(\\S+).*", "$1");
    assertEquals(Double.parseDouble(oldZ), Double.parseDouble(newZ), 1e-12);
  }

  /** Chain 0 - 1 - 2 with vertex 3 alone: moments and logZ against brute-force enumeration. */
  @Test public void momentsOfAForestMatchEnumerationWhicheverWayEdgesAreAsked() throws Exception
  {
    File f = tmp.newFile("chain.gmf");
    // The assertions below read this file as giving vertex 1 three states and the 0–1 edge a value
    // of 3.0 at states (0, 1); a comment line and a blank line sit among the records.
    Files.writeString(f.toPath(), "# test\nnode 0 1 2\nnode 1 3 1 1\n\nnode 2 1 1\nedge 0 1 2 1 ; 3 1 1\nedge 1 1 5 ; 1 1 ; 2 1\n");
    GMFct<Integer> chain = GMFctUtils.readChain(f);
    assertEquals(3, chain.nStates(1));
    assertEquals(3.0, chain.get(1, 0, 0, 1), 0.0);
    MutableGraph<Integer> g = new MutableGraph<Integer>(chain.graph());
    // Vertex 3 gets 2 states and no edges, so the graph becomes a forest of two components.
    g.addVertex(3);
    Map<Integer, Integer> domain = GMFctUtils.domain(chain);
    domain.put(3, 2);
    TabularGMFct<Integer> pot = GMFctUtils.ones(g, domain);
    GMFctUtils.visit(chain, new CliqueVisitor<Integer>() {
      // Each edge is written with its endpoints and states swapped, and the moments are read back
      // in both orders, so both orders must address the same entry.
      public void visitEdge(Integer n1, Integer n2, int s1, int s2) { pot.set(n2, n1, s2, s1, chain.get(n1, n2, s1, s2)); }
      public void visitVertex(Integer n, int s) { pot.set(n, s, chain.get(n, s)); }
    });
    // Vertex 3 keeps 1.0 for state 0 from ones, so its weights are 1 and 4 and its marginal for
    // state 1 is 4/5.
    pot.set(3, 1, 4.0);

    double z = 0;
    double[][] edge12 = new double[3][2];
    double[] node3 = new double[2];
    // The loops enumerate all 2 * 3 * 2 * 2 = 24 joint states and accumulate the weight of each.
    for (int a = 0; a < 2; a++) for (int b = 0; b < 3; b++) for (int c = 0; c < 2; c++) for (int d = 0; d < 2; d++) {
      double w = pot.get(0, a) * pot.get(1, b) * pot.get(2, c) * pot.get(3, d) * pot.get(0, 1, a, b) * pot.get(1, 2, b, c);
      z += w;
      edge12[b][c] += w;
      node3[d] += w;
    }
    TabularGMFct<Integer> moments = TreeSumProd.computeMoments(pot);
    for (int b = 0; b < 3; b++) for (int c = 0; c < 2; c++) {
      assertEquals(edge12[b][c] / z, moments.get(1, 2, b, c), 1e-12);
      assertEquals(edge12[b][c] / z, moments.get(2, 1, c, b), 1e-12);
    }
    assertEquals(node3[1] / z, moments.get(3, 1), 1e-12);
    // Component 0 is the chain. Dividing z by 5 removes the factor 1 + 4 that the isolated vertex
    // 3 contributes.
    assertEquals(Math.log(z / 5), new TreeSumProd<Integer>(GMFctUtils.split(pot).get(0)).logZ(), 1e-12);
  }

  @Test public void graphShapes()
  {
    Graph<Integer> grid = Graphs.boundedGrid(2, 3);
    assertTrue(Graphs.isConnected(grid));
    assertFalse(Graphs.isForest(grid));
    // The printed grid has 3 rows of 3 vertices: 3 rows with 2 horizontal edges each, plus 2 gaps
    // with 3 vertical edges each, give 12 edges.
    assertEquals(12, Graphs.edgeSet(grid).size());
    assertEquals("o-o-o\n| | | \no-o-o\n| | | \no-o-o\n", Graphs.print2DGrid(grid, 2, 3));
    Graph<Integer> forest = Graphs.union(Graphs.chainGraph(2), Graphs.discon(4));
    // The union has no cycles, which makes it a forest, but it has 3 components, so it is not a
    // tree.
    assertTrue(Graphs.isForest(forest));
    assertFalse(Graphs.isTree(forest));
    assertEquals(3, Graphs.connectedComponents(forest).size());
    assertTrue(Graphs.equals(forest, new HashGraph<Integer>(forest.vertexSet(), Graphs.edgeSet(forest))));
  }
}
