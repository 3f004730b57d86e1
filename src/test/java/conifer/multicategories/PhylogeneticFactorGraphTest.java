/*
 * Checks PhylogeneticFactorGraph against DiscreteBP's single-site tree sum-product on a fixed
 * rooted four-leaf-edge tree with three DNA sites. The total log normalizer must equal the sum of
 * per-site DiscreteBP log Z values, and for a two-category mixture it must equal the per-site log
 * of the prior-weighted likelihoods. Posteriors at a leaf and pairwise expectations on the x–B
 * edge must match DiscreteBP marginals summed over sites. Scoring one edge through its binary
 * factor must reproduce the total log Z.
 */
package conifer.multicategories;

import static org.junit.Assert.*;

import galvavia.algo.FactorGraphSumProduct;
import galvavia.factor.UnaryFactor;
import galvavia.factor.multisitecat.MSCUtils;

import goblin.Taxon;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nuts.math.GMFct;
import nuts.math.RateMtxUtils;
import nuts.math.TreeSumProd;
import nuts.util.Arbre;

import org.junit.Test;

import pty.RootedTree;
import pty.io.Dataset;
import pty.learn.DiscreteBP;
import pty.learn.DiscreteBPTest;
import pty.smc.models.CTMC;

public class PhylogeneticFactorGraphTest
{
  /**
   * X and R are the internal nodes x and r; they act as keys in the branch-length map and as
   * endpoints for the edge messages below.
   */
  private static final Taxon A = new Taxon("A"), B = new Taxon("B"), C = new Taxon("C"), X = new Taxon("x"), R = new Taxon("r");

  /** ((A:0.1,B:0.7)x:0.3,C:1.2)r */
  private static RootedTree tree()
  {
    Arbre<Taxon> ab = Arbre.arbre(X, Arrays.asList(Arbre.arbre(A), Arbre.arbre(B)));
    Map<Taxon, Double> lengths = new HashMap<Taxon, Double>();
    // Lengths are keyed by child node, so the root R has no entry.
    lengths.put(A, 0.1); lengths.put(B, 0.7); lengths.put(X, 0.3); lengths.put(C, 1.2);
    return new RootedTree(Arbre.arbre(R, Arrays.asList(ab, Arbre.arbre(C))), lengths);
  }

  /** Three sites; C is missing at the last one, and D is not in the tree */
  private static Dataset data()
  {
    Map<Taxon, double[][]> obs = new HashMap<Taxon, double[][]>();
    obs.put(A, DiscreteBPTest.oneHot(0, 1, 2));
    obs.put(B, DiscreteBPTest.oneHot(2, 3, 2));
    obs.put(C, DiscreteBPTest.oneHot(0, 3, -1));
    // Agreement with DiscreteBP requires both sides to ignore D's observations.
    obs.put(new Taxon("D"), DiscreteBPTest.oneHot(1, 1, 1));
    return DiscreteBPTest.dataset(obs, 3);
  }

  /** Reversible, with stationary distribution pi, so that parent-to-child and child-to-parent differ */
  private static double[][] reversible(double[] pi, double scale)
  {
    double[][] q = new double[4][4];
    for (int i = 0; i < 4; i++)
      for (int j = 0; j < 4; j++)
        if (i != j) {
          // Because (1+i+j) is symmetric in i and j, pi[i]·q[i][j] = pi[j]·q[j][i], which is
          // detailed balance. For example, with PI1 and scale 1: q[0][1] = 2·0.2 = 0.4 and q[1][0]
          // = 2·0.1 = 0.2, giving 0.1·0.4 = 0.2·0.2 = 0.04.
          q[i][j] = scale * (1 + i + j) * pi[j];
          // The diagonal collects minus the off-diagonal sum, so each row of the rate matrix sums
          // to zero.
          q[i][i] -= q[i][j];
        }
    return q;
  }

  /**
   * Each of the two distributions sums to 1: 0.1+0.2+0.3+0.4 and 0.5+0.3+0.15+0.05.
   */
  private static final double[] PI1 = {0.1, 0.2, 0.3, 0.4}, PI2 = {0.5, 0.3, 0.15, 0.05};

  /**
   * Reference value: the log normalizer of a single site from DiscreteBP's graphical model,
   * computed by tree sum-product.
   */
  private static double discreteBPLogZ(double[][] q, int site)
  {
    GMFct<Taxon> model = DiscreteBP.toGraphicalModel(tree(), new CTMC.SimpleCTMC(q, 3), data(), site);
    return new TreeSumProd<Taxon>(model).logZ();
  }

  @Test public void logZIsThePerSiteSumOfDiscreteBPOverCategoryMixtures()
  {
    double[][] q1 = reversible(PI1, 1.0), q2 = reversible(PI2, 3.0);
    PhylogeneticFactorGraph single = PhylogeneticFactorGraph.createSingleCategoryFromStationaryProcess(tree(), q1, data());
    double expected = 0;
    for (int site = 0; site < 3; site++)
      expected += discreteBPLogZ(q1, site);
    assertEquals(expected, single.getSumProductPosteriorCalculator().logZ(), 1e-9);

    double[] priors = {0.3, 0.7};
    PhylogeneticFactorGraph mixture = new PhylogeneticFactorGraph(tree(),
        new PhylogenyPotentials(priors, new double[][][] {q1, q2}, new double[][] {PI1, PI2}, 0.0), data());
    expected = 0;
    for (int site = 0; site < 3; site++)
      expected += Math.log(priors[0] * Math.exp(discreteBPLogZ(q1, site)) + priors[1] * Math.exp(discreteBPLogZ(q2, site)));
    assertEquals(expected, mixture.getSumProductPosteriorCalculator().logZ(), 1e-9);
  }

  @Test public void posteriorsPairwiseExpectationsAndEdgeFactorMatchDiscreteBP()
  {
    double[][] q = reversible(PI1, 1.0);
    PhylogeneticFactorGraph pfg = PhylogeneticFactorGraph.createSingleCategoryFromStationaryProcess(tree(), q, data());
    FactorGraphSumProduct<Taxon> fgsp = pfg.getSumProductPosteriorCalculator();
    // The slice at index 0 is compared below with the expected (X=s, B=t) joint counts summed over
    // all three sites.
    double[][][] pairs = MSCUtils.pairwiseExpectations(fgsp, X, B);
    double[][] expectedPairs = new double[4][4];
    for (int site = 0; site < 3; site++) {
      GMFct<Taxon> moments = DiscreteBP.posteriorMarginalTransitions(tree(), new CTMC.SimpleCTMC(q, 3), data(), site);
      // This also covers the last site, where C is missing, so the posterior there comes from the
      // rest of the tree alone.
      double[] posterior = pfg.posteriorOverCharacters(C, site);
      for (int s = 0; s < 4; s++) {
        assertEquals(moments.get(C, s), posterior[s], 1e-9);
        for (int t = 0; t < 4; t++)
          expectedPairs[s][t] += moments.get(X, B, s, t);
      }
    }
    for (int s = 0; s < 4; s++)
      assertArrayEquals(expectedPairs[s], pairs[0][s], 1e-9);

    // the large moves score an edge as parent side, parent-to-child factor, then child side
    UnaryFactor up = fgsp.distinctIncomingProduct(R, X), down = fgsp.distinctIncomingProduct(X, R);
    // The edge length 0.3 is x's branch length. Combining the binary factor with the messages from
    // both sides must give the same normalizer as the full sum-product.
    double edgeLogZ = pfg.getBinaryFactor(0.3, false).marginalize(Collections.singletonList(up))
        .multiply(Collections.singletonList(down)).logNorm();
    assertEquals(fgsp.logZ(), edgeLogZ, 1e-9);
  }
}
