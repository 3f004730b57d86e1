/*
 * Compares Exact2DIsing.logZ on a 3 x 3 grid with the log of a sum over all 512 spin
 * configurations. Each configuration is weighted by the pair potential of every right and every
 * down neighbour.
 */
package infer;

import static org.junit.Assert.*;

import org.junit.Test;

public class Exact2DIsingTest
{
  @Test public void logZOfA3x3GridMatchesTheSumOverAllConfigurations()
  {
    double[][] pot = {{2, 0.5}, {0.5, 3}};
    int L = 3;
    double z = 0;
    for (int code = 0; code < (1 << L * L); code++)
    {
      double w = 1;
      for (int r = 0; r < L; r++)
        for (int c = 0; c < L; c++)
        {
          // Bit r*L + c of code holds the spin at row r, column c.
          int s = code >> (r * L + c) & 1;
          if (c + 1 < L) w *= pot[s][code >> (r * L + c + 1) & 1];
          if (r + 1 < L) w *= pot[s][code >> ((r + 1) * L + c) & 1];
        }
      z += w;
    }
    assertEquals(Math.log(z), new Exact2DIsing(L, pot).logZ(), 1e-9);
  }
}
