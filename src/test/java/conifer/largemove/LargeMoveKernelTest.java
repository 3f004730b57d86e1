/*
 * Builds a fixed 7-leaf unrooted tree, random data for each leaf and a 4-state rate matrix, which
 * other tests reuse, and then checks LargeMoveOperator.efficientMicroGibbs on every rooting and
 * edge of that tree. For each allowed forward configuration, the test applies the move to copies
 * of the topology and lengths and rescores them with a factor graph built on the moved tree. It
 * then runs the backward step from the moved tree and applies the index LargeMoveKernel.next would
 * pick. The tree must come back, up to swapping the names of the edge's two ends.
 */
package conifer.largemove;

import static org.junit.Assert.*;

import conifer.multicategories.PhylogeneticFactorGraph;

import fig.basic.Pair;
import fig.basic.UnorderedPair;

import goblin.Taxon;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import nuts.math.MutableGraph;
import nuts.util.Arbre;

import org.junit.Test;

import pty.RootedTree;
import pty.UnrootedTree;
import pty.learn.DiscreteBPTest;
import pty.io.Dataset;

public class LargeMoveKernelTest
{
  /** d has degree two; the others are leaves or of degree three */
  public static UnrootedTree tree() throws Exception
  {
    // UnrootedTree.fromNewick reads from a file, so the Newick string goes to a temporary file
    // that is deleted when the JVM exits.
    File file = File.createTempFile("tree", ".newick");
    file.deleteOnExit();
    Files.write(file.toPath(), "((A:0.1,B:0.2)x:0.3,(C:0.15,D:0.25)y:0.05,(E:0.2,((F:0.1,G:0.3)z:0.2)d:0.05)w:0.1)r;".getBytes());
    return UnrootedTree.fromNewick(file);
  }

  public static Dataset data(UnrootedTree tree)
  {
    // A fixed seed keeps the data, and so every expected log likelihood, the same from run to run.
    Random rand = new Random(3);
    Map<Taxon, double[][]> obs = new HashMap<Taxon, double[][]>();
    for (Taxon leaf : tree.leaves())
      obs.put(leaf, DiscreteBPTest.oneHot(rand.nextInt(4), rand.nextInt(4), rand.nextInt(4), rand.nextInt(4)));
    return DiscreteBPTest.dataset(obs, 4);
  }

  /** Reversible with a non-uniform stationary distribution, so that a factor's direction matters */
  public static double[][] rateMatrix()
  {
    double[] pi = {0.1, 0.2, 0.3, 0.4};
    double[][] q = new double[4][4];
    for (int i = 0; i < 4; i++)
      for (int j = 0; j < 4; j++)
        if (i != j) {
          // Off-diagonal rates q[i][j] = (1+i+j)·pi[j] give pi[i]·q[i][j] = pi[j]·q[j][i], so
          // detailed balance holds with stationary pi; e.g. q[0][1] = 2·0.2 = 0.4 and q[1][0] =
          // 2·0.1 = 0.2, and 0.1·0.4 = 0.2·0.2.
          q[i][j] = (1 + i + j) * pi[j];
          // The diagonal takes minus the row's other rates, so each row sums to zero as a rate
          // matrix requires.
          q[i][i] -= q[i][j];
        }
    return q;
  }

  private static double sum(double[] values)
  {
    double result = 0;
    for (double v : values) result += v;
    return result;
  }

  /** The same tree, up to exchanging the names of u and v, with lengths equal up to rounding */
  private static boolean sameTree(Map<UnorderedPair<Taxon, Taxon>, Double> expected, Map<UnorderedPair<Taxon, Taxon>, Double> actual, Taxon u, Taxon v)
  {
    // Compares the names as they are, then with u and v swapped; a match either way is accepted.
    for (boolean exchange : new boolean[] {false, true}) {
      Map<UnorderedPair<Taxon, Taxon>, Double> renamed = new HashMap<UnorderedPair<Taxon, Taxon>, Double>();
      for (UnorderedPair<Taxon, Taxon> e : actual.keySet()) {
        Taxon a = e.getFirst(), b = e.getSecond();
        if (exchange) { a = a.equals(u) ? v : a.equals(v) ? u : a; b = b.equals(u) ? v : b.equals(v) ? u : b; }
        renamed.put(new UnorderedPair<Taxon, Taxon>(a, b), actual.get(e));
      }
      // The key sets must match exactly, so an extra or missing edge fails even when every
      // expected length is found.
      boolean same = renamed.keySet().equals(expected.keySet());
      for (UnorderedPair<Taxon, Taxon> e : expected.keySet())
        same = same && renamed.containsKey(e) && Math.abs(renamed.get(e) - expected.get(e)) < 1e-12;
      if (same) return true;
    }
    return false;
  }

  /**
   * Over every rooting and edge (root edges, leaf edges and edges at the node of degree two): the
   * sampling probabilities of the forward and of the backward step sum to one and are zero where a
   * configuration is not allowed, each score is the log likelihood of the tree it makes, and the
   * backward index LargeMoveKernel.next uses undoes the move.
   */
  @Test public void forwardAndBackwardProbabilitiesSumToOneAndTheBackwardIndexUndoesTheMove() throws Exception
  {
    UnrootedTree tree = tree();
    Dataset data = data(tree);
    double[][] q = rateMatrix();
    int nChecked = 0;
    for (Taxon root : tree.getTopology().vertexSet()) {
      // Leaves, having fewer than two neighbours, are not used as roots; every other node is,
      // including d of degree two.
      if (tree.getTopology().nbrs(root).size() < 2) continue;
      RootedTree rooted = tree.reRootAtNode(root);
      PhylogeneticFactorGraph fg = PhylogeneticFactorGraph.createSingleCategoryFromStationaryProcess(rooted, q, data);
      for (Pair<Arbre<Taxon>, Arbre<Taxon>> edge : LargeMoveOperatorSelection.allEdges(rooted.topology())) {
        Taxon u = edge.getFirst().getContents(), v = edge.getSecond().getContents();
        for (int mode = 0; mode < 3; mode++) {
          // Mode 0 only resamples branch lengths, mode 1 allows any configuration, and mode 2
          // forces the edge to be broken.
          boolean onlyBranches = mode == 0, forceBreak = mode == 2;
          // Modes other than branch-only need a child below the edge, so edges ending at a leaf
          // are tried only in mode 0.
          if (!onlyBranches && edge.getSecond().getChildren().isEmpty()) continue;
          double[] bls = LargeMoveOperatorSelection.branchLengthPerturbations(1, 1.5, rooted.branchLengths().get(v));
          MicroGibbsResult forward = LargeMoveOperator.efficientMicroGibbs(fg, edge, bls, onlyBranches, forceBreak);
          double[] prs = forward.samplingProbabilities();
          assertEquals(1.0, sum(prs), 1e-9);
          for (int idx = 0; idx < prs.length; idx++) {
            int config = forward.configuration(idx);
            // In branch-only mode every configuration but 0 must have probability zero; with
            // forceBreak, configuration 0 must.
            if (onlyBranches ? config != 0 : forceBreak && config == 0) {
              assertEquals(0.0, prs[idx], 0.0);
              continue;
            }
            // Fresh copies of the unrooted topology and lengths let each index be applied to the
            // original tree.
            MutableGraph<Taxon> topology = new MutableGraph<Taxon>(tree.getTopology());
            Map<UnorderedPair<Taxon, Taxon>, Double> lengths = new HashMap<UnorderedPair<Taxon, Taxon>, Double>(tree.branchLengths);
            forward.alter(topology, lengths, idx);
            // The moved tree is re-rooted at the same node, so its factor graph is rooted like the
            // one the forward step scored.
            PhylogeneticFactorGraph movedFG = fg.createWithNewTopology(new UnrootedTree(topology, lengths).reRootAtNode(root));
            assertEquals(movedFG.getSumProductPosteriorCalculator().logZ(), forward.logProbabilities[idx], 1e-9);

            // The backward candidate lengths are perturbations of the length the forward move
            // chose, just as the forward ones came from v's current length.
            double[] backBls = LargeMoveOperatorSelection.branchLengthPerturbations(1, 1.5, forward.branchLength(idx));
            MicroGibbsResult backward = LargeMoveOperator.efficientMicroGibbs(movedFG, edge, backBls, onlyBranches, forceBreak);
            double[] backPrs = backward.samplingProbabilities();
            assertEquals(1.0, sum(backPrs), 1e-9);
            // The backward index picks the configuration holding forward.getTaxon(0, 0, 1) and the
            // mirrored branch-length slot 2 - i, so slots 0 and 2 swap and 1 stays.
            int backIdx = backward.prsIndex(backward.findConfig(forward.getTaxon(0, 0, 1)), 2 - forward.branchLengthIndex(idx));
            assertTrue(backPrs[backIdx] > 0);
            backward.alter(topology, lengths, backIdx);
            assertTrue("root " + root + ", edge " + edge + ", index " + idx, sameTree(tree.branchLengths, lengths, u, v));
            nChecked++;
          }
        }
      }
    }
    // A floor on the number of checked moves makes the test fail if the loops skip most cases.
    assertTrue(nChecked > 300);
  }
}
