/*
 * Checks two samplers against closed forms. A Beta(1, a) draw restricted to an interval is
 * compared with the truncated CDF at a cut and, untruncated, with the mean 1/(1 + a). Truncated
 * stick weights drawn from counts must use up the whole stick, and the mean of the first break
 * must match its Beta posterior.
 */
package slice.util;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Random;

import org.junit.Test;

import slice.stickrep.LinkedSticks;

public class TruncatedBetaTest
{
  /** Beta(1, 3) on [0.2, 0.5]: P(X < 0.3 | X in [0.2, 0.5]) = (0.8^3 - 0.7^3) / (0.8^3 - 0.5^3). */
  @Test public void samplesBetaOneAlphaRestrictedToTheInterval()
  {
    Random rand = new Random(1);
    TruncatedBeta beta = new TruncatedBeta(3, 0.2, 0.5);
    int n = 100000, below = 0;
    for (int i = 0; i < n; i++)
    {
      double x = beta.sample(rand);
      assertTrue(x >= 0.2 && x <= 0.5);
      if (x < 0.3) below++;
    }
    // The Beta(1, 3) CDF is 1 - (1 - x)^3, so this is 0.169 / 0.387, about 0.437.
    double expected = (Math.pow(0.8, 3) - Math.pow(0.7, 3)) / (Math.pow(0.8, 3) - Math.pow(0.5, 3));
    assertEquals(expected, below / (double) n, 0.01);

    double sum = 0;
    for (int i = 0; i < n; i++) sum += new TruncatedBeta(3, 0, 1).sample(rand);
    // Untruncated, Beta(1, 3) has mean 1 / (1 + 3) = 0.25.
    assertEquals(0.25, sum / n, 0.005);
  }

  @Test public void truncatedWeightsFollowTheCountsAndFillTheStick()
  {
    Random rand = new Random(1);
    int[] counts = { 6, 0, 2 };
    int n = 20000;
    double sumV0 = 0, sumBeta = 0;
    for (int i = 0; i < n; i++)
    {
      List<Double> vs = TruncUtils.sampleTruncatedWeights(rand, 2.0, counts);
      assertEquals(3, vs.size());
      LinkedSticks sticks = new LinkedSticks();
      for (double v : vs) sticks.add(v);
      // The three breaks together must leave nothing of the stick unbroken.
      assertEquals(0.0, sticks.remainingStickLength(), 1e-12);
      sumV0 += vs.get(0);
      sumBeta += TruncUtils.sampleBeta(rand, 2, 6);
    }
    // The second parameter is alpha 2 plus the counts after index 0, 0 + 2; the mean of Beta(7, 4)
    // is 7/11.
    assertEquals(7.0 / 11.0, sumV0 / n, 0.01); // Beta(1 + 6, 2 + 2)
    // The mean of Beta(2, 6) is 2 / (2 + 6) = 0.25.
    assertEquals(0.25, sumBeta / n, 0.005);
  }
}
