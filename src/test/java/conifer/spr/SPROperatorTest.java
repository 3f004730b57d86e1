/*
 * Grafts leaf H onto a tree taken from LargeMoveKernelTest and checks how SPROperator scores each
 * regraft. H's leaf factor comes from a random tree over all taxa, while the tree being grafted
 * onto uses observations restricted to its own leaves. Each of the 24 regraft scores must equal
 * the log Z of the resulting 8-taxon tree computed from scratch with the full data, and the
 * normalized probabilities must sum to 1.
 */
package conifer.spr;

import static org.junit.Assert.*;

import conifer.largemove.LargeMoveKernelTest;
import conifer.multicategories.PhylogeneticFactorGraph;

import goblin.Taxon;

import java.util.Random;

import org.junit.Test;

import pty.RootedTree;
import pty.UnrootedTree;
import pty.io.Dataset;
import pty.learn.DiscreteBPTest;

public class SPROperatorTest
{
  /** Grafts H, as LargeMoveKernel does, on every edge of a tree rooted at a node of degree three */
  @Test public void eachRegraftIsScoredByTheLogLikelihoodOfTheTreeItMakes() throws Exception
  {
    UnrootedTree tree = LargeMoveKernelTest.tree();
    Dataset data = LargeMoveKernelTest.data(tree);
    Taxon leaf = new Taxon("H");
    data.observations().put(leaf, DiscreteBPTest.oneHot(1, 3, 3, 0));
    double[][] q = LargeMoveKernelTest.rateMatrix();
    // Random(1) fixes the tree; it serves only as the source of H's leaf factor through
    // leafFactors.
    RootedTree random = RootedTree.Util.random(new Random(1), data.observations().keySet());
    PhylogeneticFactorGraph allLeaves = PhylogeneticFactorGraph.createSingleCategoryFromStationaryProcess(random, q, data);
    PhylogeneticFactorGraph fg = PhylogeneticFactorGraph.createSingleCategoryFromStationaryProcess(tree.reRootAtNode(new Taxon("y")), q,
        SPROperator.restrictedObservations(data, tree.leavesSet()));
    SPROperator spr = new SPROperator(fg, SPROperator.leafFactors(allLeaves).get(leaf), leaf, new double[] {0.05, 0.4});
    spr.addRegrafts(0.3);
    assertEquals(24, spr.getUnnormalizedPrs().size());
    double sum = 0;
    for (int i = 0; i < 24; i++) {
      UnrootedTree grafted = spr.getRegraft(i).treeAfterRegraft();
      assertEquals(8, grafted.nTaxa());
      PhylogeneticFactorGraph check = PhylogeneticFactorGraph.createSingleCategoryFromStationaryProcess(
          grafted.reRootAtNode(new Taxon("r")), q, data);
      // The reference rebuilds the grafted tree rooted at r and runs sum-product over all
      // observations, including H's.
      assertEquals(check.getSumProductPosteriorCalculator().logZ(), spr.getUnnormalizedPrs().get(i), 1e-9);
      sum += spr.getNormalizedProbabilities()[i];
    }
    assertEquals(1.0, sum, 1e-12);
  }
}
