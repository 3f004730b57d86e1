/*
 * Runs MFBP with one factor (flag true) on random 3x3 weights. After each of two iterations, every
 * moment must equal its weight over its row sum, so the fixed point is reached at once and kept.
 */
package facto;

import static org.junit.Assert.*;

import java.util.Random;

import nuts.util.CoordinatesPacker;

import org.junit.Test;

public class MFBPTest
{
  @Test public void bpWithOneRowFactorGivesTheRowMarginalsAndKeepsThem()
  {
    int N = 3;
    CoordinatesPacker cp = new CoordinatesPacker(N);
    Random rand = new Random(4);
    double[][] w = BipartiteMatching.randomPotentials(rand, N, 0.5);
    double[] theta = new double[N * N];
    for (int i = 0; i < theta.length; i++) theta[i] = Math.log(w[cp.int2coord(i)[0]][cp.int2coord(i)[1]]);
    MFBP bp = new MFBP(theta, new Factor[] {BipartiteMatching.getFunctionFactor(true, cp, N)}, true, false);
    for (int iter = 0; iter < 2; iter++)
    {
      bp.iterate();
      double[][] m = MFBP.unpack(bp.moments(), cp);
      for (int r = 0; r < N; r++)
        for (int c = 0; c < N; c++)
          assertEquals(w[r][c] / (w[r][0] + w[r][1] + w[r][2]), m[r][c], 1e-12);
    }
  }
}
