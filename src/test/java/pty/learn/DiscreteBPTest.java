/*
 * Checks belief propagation over a rooted tree against brute-force enumeration. A three-taxon tree
 * with nucleotide observations at two sites is turned into a graphical model by DiscreteBP. Its
 * log normalizer from TreeSumProd and its root posterior must match sums over every joint state of
 * the five nodes. These sums are built from the HKY85 rate matrix, its stationary distribution and
 * the transition matrix for each branch length.
 */
package pty.learn;

import static org.junit.Assert.*;

import goblin.Taxon;

import java.util.HashMap;
import java.util.Map;

import ma.RateMatrixLoader;

import nuts.math.GMFct;
import nuts.math.RateMtxUtils;
import nuts.math.TreeSumProd;
import nuts.util.Arbre;

import org.junit.Test;

import pty.RootedTree;
import pty.io.Dataset;
import pty.smc.models.CTMC;

public class DiscreteBPTest
{
  /**
   * A minimal Dataset over fixed observations, with four characters per site and no reference
   * clusters.
   */
  public static Dataset dataset(final Map<Taxon, double[][]> observations, final int nSites)
  {
    return new Dataset() {
      public Map<Taxon, double[][]> observations() { return observations; }
      public int nSites() { return nSites; }
      public int nCharacter(int site) { return 4; }
      public boolean hasReferenceClusters() { return false; }
      public Map<Taxon, String> getReferenceClusters() { return null; }
    };
  }

  /**
   * Encodes one state per site as a row of four indicators. A negative state marks missing data
   * and gets all ones, so every state is allowed and that leaf is summed out.
   */
  public static double[][] oneHot(int... states)
  {
    double[][] result = new double[states.length][4];
    for (int site = 0; site < states.length; site++)
      if (states[site] < 0)
        java.util.Arrays.fill(result[site], 1.0);
      else
        result[site][states[site]] = 1.0;
    return result;
  }

  @Test public void logZAndRootPosteriorMatchEnumerationOnThreeTaxa()
  {
    // ((A:0.1,B:0.7)x:0.3,C:1.2)r; site 1: A and B differ, C missing
    Taxon a = new Taxon("A"), b = new Taxon("B"), c = new Taxon("C"), x = new Taxon("x"), r = new Taxon("r");
    Arbre<Taxon> ab = Arbre.arbre(x, java.util.Arrays.asList(Arbre.arbre(a), Arbre.arbre(b)));
    Arbre<Taxon> root = Arbre.arbre(r, java.util.Arrays.asList(ab, Arbre.arbre(c)));
    Map<Taxon, Double> lengths = new HashMap<Taxon, Double>();
    lengths.put(a, 0.1); lengths.put(b, 0.7); lengths.put(x, 0.3); lengths.put(c, 1.2);
    RootedTree tree = new RootedTree(root, lengths);
    Map<Taxon, double[][]> obs = new HashMap<Taxon, double[][]>();
    obs.put(a, oneHot(0, 1));
    obs.put(b, oneHot(2, 3));
    obs.put(c, oneHot(0, -1));
    double[][] q = RateMatrixLoader.hky85(0.8, 0.1);
    CTMC ctmc = new CTMC.SimpleCTMC(q, 2);
    double[] pi = RateMtxUtils.getStationaryDistribution(q);
    for (int site = 0; site < 2; site++) {
      double z = 0;
      double[] rootMass = new double[4];
      // Enumerates all 4^5 = 1024 joint states of r, x, A, B and C.
      for (int sr = 0; sr < 4; sr++)
        for (int sx = 0; sx < 4; sx++)
          for (int sa = 0; sa < 4; sa++)
            for (int sb = 0; sb < 4; sb++)
              for (int sc = 0; sc < 4; sc++) {
                // Stationary probability of the root state, times the transition probability along
                // each of the four edges, times each leaf's indicator. Zero indicators drop the
                // terms that disagree with the data.
                double p = pi[sr]
                    * RateMtxUtils.marginalTransitionMtx(q, 0.3)[sr][sx]
                    * RateMtxUtils.marginalTransitionMtx(q, 1.2)[sr][sc]
                    * RateMtxUtils.marginalTransitionMtx(q, 0.1)[sx][sa]
                    * RateMtxUtils.marginalTransitionMtx(q, 0.7)[sx][sb]
                    * obs.get(a)[site][sa] * obs.get(b)[site][sb] * obs.get(c)[site][sc];
                z += p;
                rootMass[sr] += p;
              }
      GMFct<Taxon> model = DiscreteBP.toGraphicalModel(tree, ctmc, dataset(obs, 2), site);
      // The model's log partition function must equal log z, the likelihood of this site.
      assertEquals(Math.log(z), new TreeSumProd<Taxon>(model).logZ(), 1e-9);
      GMFct<Taxon> posterior = DiscreteBP.posteriorMarginalTransitions(tree, ctmc, dataset(obs, 2), site);
      // The root marginal is the share of z in which the root takes state sr.
      for (int sr = 0; sr < 4; sr++)
        assertEquals(rootMass[sr] / z, posterior.get(r, sr), 1e-9);
    }
  }
}
