/*
 * Checks samplers and matrix helpers of the math package with fixed seeds. Sampled frequencies and
 * means are compared with their expected values within tolerances, and rate-matrix results with
 * the closed forms for two states.
 */
package nuts.math;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class SamplingAndMatricesTest
{
  @Test public void sampleWithoutReplacementGivesDistinctAscendingUniformIndices()
  {
    Random rand = new Random(1);
    int[] hits = new int[10];
    int n = 20000;
    for (int i = 0; i < n; i++) {
      List<Integer> s = Sampling.sampleWithoutReplacement(rand, 10, 4);
      assertEquals(4, s.size());
      for (int j = 1; j < s.size(); j++) assertTrue(s.get(j - 1) < s.get(j));
      for (int x : s) hits[x]++;
    }
    // Each of the 10 indices is drawn into a sample of 4 with probability 4/10 = 0.4.
    for (int h : hits) assertEquals(0.4, h / (double) n, 0.02);
  }

  @Test public void exponentialIsParametrizedByItsMean()
  {
    Random rand = new Random(2);
    double sum = 0;
    for (int i = 0; i < 50000; i++) sum += Sampling.sampleExponential(rand, 3.0);
    assertEquals(3.0, sum / 50000, 0.05);
    // The mean-3 density at 2 is (1/3)e^(-2/3), so its log is -log 3 - 2/3.
    assertEquals(-Math.log(3.0) - 2.0 / 3.0, Sampling.exponentialLogDensity(3.0, 2.0), 1e-12);
    // e^0.5 is about 1.65, which exceeds 1, so the result is 1.
    assertEquals(1.0, Sampling.min1exp(0.5), 0.0);
  }

  @Test public void multinomialCountsFollowTheWeights()
  {
    Random rand = new Random(3);
    nuts.util.Counter<Integer> counts = Sampling.efficientMultinomialSampling(rand, Arrays.asList(0.2, 0.0, 0.8), 10000);
    assertEquals(10000, counts.totalCount(), 0.0);
    // An index with zero weight is never drawn, and index 0 is expected about 0.2 * 10000 = 2000
    // times.
    assertEquals(0.0, counts.getCount(1), 0.0);
    assertEquals(2000, counts.getCount(0), 150);
  }

  @Test public void twoStateRateMatrixHasClosedFormTransitionsAndStationaryDistribution()
  {
    double a = 2, b = 0.5, t = 0.7;
    // Each row of a rate matrix sums to zero. For t = 0.7, e = exp(-2.5 * 0.7) = exp(-1.75) in the
    // closed forms below.
    double[][] q = { { -a, a }, { b, -b } };
    double[][] p = RateMtxUtils.marginalTransitionMtx(q, t);
    double e = Math.exp(-(a + b) * t);
    assertEquals((b + a * e) / (a + b), p[0][0], 1e-12);
    assertEquals((a - a * e) / (a + b), p[0][1], 1e-12);
    assertEquals((a + b * e) / (a + b), p[1][1], 1e-12);
    double[] pi = RateMtxUtils.getStationaryDistribution(q);
    // Balance pi0 * a = pi1 * b gives pi = (b, a)/(a + b) = (0.2, 0.8).
    assertEquals(b / (a + b), pi[0], 1e-12);
    assertEquals(a / (a + b), pi[1], 1e-12);
  }

  @Test public void trMtxRejectsRowsThatAreNotDistributionsAndSamplesRows()
  {
    try {
      // The row sums to 1.1, so the constructor must reject it.
      new TrMtx(new double[][] { { 0.5, 0.6 } });
      fail();
    } catch (RuntimeException expected) { }
    // The assertions show that state 1 moves to 2 and state 2 moves to 0 with probability 1.
    TrMtx m = TrMtx.cyclicTrMtx(3, 0.0);
    assertEquals(2, m.nextState(1, new Random(4)));
    assertEquals(1.0, m.p(2, 0), 0.0);
  }

  @Test public void percentileTakesAFraction()
  {
    StatisticsMap.DescriptiveStatisticsMap<String> stats = new StatisticsMap.DescriptiveStatisticsMap<String>();
    for (int i = 1; i <= 9; i++) stats.addValue("k", i);
    assertEquals(5.0, stats.median("k"), 0.0);
    // The percentile is given as a fraction, 0.25, not 25; for the values 1 to 9 it is 2.5.
    assertEquals(2.5, stats.percentile("k", 0.25), 0.0);
    assertEquals(5.0, stats.mean("k"), 0.0);
  }
}
