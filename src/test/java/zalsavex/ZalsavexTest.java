/*
 * Checks two zalsavex routines against independent computations. The first test samples sequences
 * from a seeded parameter and scores each grid point from PlotHMMLineParam with best. It requires
 * the winner to lie near the truth. The second compares HMMUnivarPoly.applyTo with a central
 * difference of likelihood, computed through RescaledBaumWelch.
 */
package zalsavex;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import nuts.math.TrMtx;
import poly.Complex;
import zalsavex.hmm.Param;
import zalsavex.hmm.ParamUtils;
import zalsavex.hmm.RescaledBaumWelch;

public class ZalsavexTest
{
  /** PlotHMMLineParam's log-likelihood surfaces (main runs 500 chains of 500 over 882 points): they peak at the truth. */
  @Test public void plotSurfacesPeakAtTheParameterTheDataCameFrom()
  {
    // The truth and the observations both come from this single generator with seed 2, so each run
    // scores the same data.
    Random rand = new Random(2L);
    Param truth = ParamUtils.randomUniEmiDetTrParam(rand, 2, 2, 0);
    List<List<Integer>> observations = PlotHMMLineParam.observations(truth, 40, 100, rand);
    Param bestEmi = best(PlotHMMLineParam.multiVary(truth, 20), observations);
    assertEquals(truth.emiMtx.p(0, 0), bestEmi.emiMtx.p(0, 0), 0.1);
    assertEquals(truth.emiMtx.p(1, 0), bestEmi.emiMtx.p(1, 0), 0.1);
    Param bestTrans = best(PlotHMMLineParam.multiVaryTrans(truth, 20), observations);
    assertEquals(0.0, bestTrans.transMtx.p(0, 0), 0.1);
    assertEquals(1.0, bestTrans.transMtx.p(1, 0), 0.1);
  }

  /**
   * Sums each candidate's logll over all sequences. Each sequence gets a fresh RescaledBaumWelch,
   * and the sequences are treated as independent.
   */
  private static Param best(List<Param> grid, List<List<Integer>> observations)
  {
    Param best = null;
    double bestLL = Double.NEGATIVE_INFINITY;
    for (Param x : grid)
    {
      double y = 0;
      for (List<Integer> sequence : observations)
      {
        RescaledBaumWelch e = new RescaledBaumWelch();
        e.compute(sequence, x);
        y += e.logll();
      }
      // The strict comparison keeps the earliest of tied grid points. With an empty grid, or
      // totals that are all negative infinity or NaN, best stays null and the caller fails on the
      // dereference.
      if (y > bestLL) { bestLL = y; best = x; }
    }
    return best;
  }

  /** applyTo is the derivative in stTr(0,0) of the likelihood of all chains (uniform start, last column 1 - rest). */
  @Test public void univarPolyIsTheDerivativeOfTheLikelihood()
  {
    int[][] chains = { { 0, 2, 1, 1 }, { 2, 2, 0, 1 } };
    TrMtx obsTr = new TrMtx(new double[][] { { 0.5, 0.2, 0.3 }, { 0.1, 0.6, 0.3 } });
    double x = 0.3, h = 1e-5;
    Complex d = new HMMUnivarPoly(chains, obsTr).applyTo(stTr(x));
    // Central difference at x = 0.3: (L(0.30001) - L(0.29999)) / 0.00002, whose error shrinks with
    // h squared.
    double fd = (likelihood(chains, obsTr, x + h) - likelihood(chains, obsTr, x - h)) / (2 * h);
    // The tolerance is relative, 1e-6 times |fd|, so it scales with the size of the derivative.
    assertEquals(fd, d.re, 1e-6 * Math.abs(fd));
    assertEquals(0.0, d.im, 0.0);
  }

  private static TrMtx stTr(double x)
  {
    // Only row 0 depends on x, and both rows sum to 1 for any x.
    return new TrMtx(new double[][] { { x, 1 - x }, { 0.8, 0.2 } });
  }

  /**
   * Returns the product of the chain probabilities, as exp of the summed log-likelihoods. The
   * start distribution is uniform, matching what the test's doc comment assumes.
   */
  private static double likelihood(int[][] chains, TrMtx obsTr, double x)
  {
    double ll = 0;
    for (int[] chain : chains)
    {
      RescaledBaumWelch e = new RescaledBaumWelch();
      e.compute(Arrays.stream(chain).boxed().toList(), new Param(new TrMtx.PrVec(new double[] { 0.5, 0.5 }), stTr(x), obsTr));
      ll += e.logll();
    }
    return Math.exp(ll);
  }
}
