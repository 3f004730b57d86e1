/*
 * Checks that TP.sample draws from a Pareto-type law with the given shape and scale, that TP.mean
 * diverges for a shape below one, and that TP.main fails with a numeric message.
 */
package gep.util;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

public class TPTest
{
  @Test public void samplesFollowTheParetoTwoDistribution()
  {
    Random rand = new Random(1);
    int n = 200000, below = 0;
    double sum = 0;
    for (int i = 0; i < n; i++) { double x = TP.sample(rand, 3.0, 2.0); sum += x; if (x < 2.0) below++; }
    // With seed 1, 200000 draws put the sample mean within 0.05 of TP.mean(3, 2).
    assertEquals(TP.mean(3.0, 2.0), sum / n, 0.05);
    assertEquals(1.0 - Math.pow(0.5, 3.0), below / (double) n, 0.01); // P(X < beta) = 1 - 2^-alpha
    // With alpha 0.5 the mean diverges, so TP.mean must return exactly positive infinity.
    assertEquals(Double.POSITIVE_INFINITY, TP.mean(0.5, 1.0), 0.0);
  }

  @Test public void mainStopsWhereRoundingBreaksTheMonotonicityCheck()
  {
    // main must throw a RuntimeException whose message parses as an integer above 1000.
    try { TP.main(new String[0]); fail(); }
    catch (RuntimeException e) { assertTrue(Integer.parseInt(e.getMessage()) > 1000); }
  }
}
