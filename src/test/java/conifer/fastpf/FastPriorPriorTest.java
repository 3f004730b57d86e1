/*
 * Drives a FastPriorPrior kernel from its initial particle until no iterations are left, grafting
 * the 7 taxa of LargeMoveKernelTest's tree one per step in the order TaxaOrderHeuristic gives.
 * Each step's weight must equal the rise in log likelihood. From 3 taxa on, the tree must hold
 * exactly the taxa grafted so far, with no node of degree two. Its likelihood must also equal the
 * factor graph's logZ on the data restricted to its leaves.
 */
package conifer.fastpf;

import static org.junit.Assert.*;

import conifer.largemove.LargeMoveKernelTest;
import conifer.multicategories.PhylogeneticFactorGraph;
import conifer.spr.SPROperator;

import fig.basic.Pair;

import goblin.Taxon;

import java.util.HashSet;
import java.util.List;
import java.util.Random;

import nuts.util.Arbre;

import org.junit.Test;

import pty.RootedTree;
import pty.UnrootedTree;
import pty.io.Dataset;
import pty.smc.models.CTMC;

public class FastPriorPriorTest
{
  /** Each graft's weight is the change of log likelihood, which the factor graph of the tree confirms */
  @Test public void graftsTheTaxaInOrderWithTheLikelihoodOfTheFactorGraph() throws Exception
  {
    Dataset data = LargeMoveKernelTest.data(LargeMoveKernelTest.tree());
    double[][] q = LargeMoveKernelTest.rateMatrix();
    List<Taxon> order = TaxaOrderHeuristic.heuristicOrder(data.observations());
    FastPriorPrior kernel = new FastPriorPrior(FastParticle.initFastParticle(data.observations(), new CTMC.SimpleCTMC(q, 4), order),
        new FastPriorPrior.FastPriorPriorOptions(), new FastPriorPrior.SimplePriorOptions());
    Random rand = new Random(2);
    FastParticle particle = kernel.getInitial();
    assertEquals(6, kernel.nIterationsLeft(particle));
    while (kernel.nIterationsLeft(particle) > 0) {
      Pair<FastParticle, Double> next = kernel.next(rand, particle);
      assertEquals(next.getFirst().logLikelihood - particle.logLikelihood, next.getSecond(), 1e-12);
      particle = next.getFirst();
      // Trees of one or two taxa are skipped; at nIterationsLeft = 4 the tree holds the first 7 -
      // 4 = 3 taxa of the order.
      if (kernel.nIterationsLeft(particle) < 5) {
        RootedTree tree = particle.getTree();
        assertEquals(new HashSet<Taxon>(order.subList(0, 7 - kernel.nIterationsLeft(particle))),
            new HashSet<Taxon>(tree.topology().leaveContents()));
        for (Arbre<Taxon> node : tree.topology().nodes())
          assertTrue(node.getChildren().size() + (node.isRoot() ? 0 : 1) != 2);
        PhylogeneticFactorGraph fg = PhylogeneticFactorGraph.createSingleCategoryFromStationaryProcess(tree, q,
            SPROperator.restrictedObservations(data, UnrootedTree.fromRooted(tree).leavesSet()));
        assertEquals(fg.getSumProductPosteriorCalculator().logZ(), particle.logLikelihood, 1e-9);
      }
    }
    assertEquals(7, particle.getTree().topology().leaveContents().size());
  }
}
