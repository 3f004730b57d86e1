package facto;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Checks BipartiteMatching on a 3x3 matrix: the partition function is its permanent 463, two
 * single-cell posteriors are exact, and the posteriors form a doubly stochastic matrix.
 */
public class BipartiteMatchingTest
{
  @Test public void permanentAndPosteriorsOfA3x3Matrix()
  {
    BipartiteMatching bm = new BipartiteMatching(new double[][] {{1, 2, 3}, {4, 5, 6}, {7, 8, 10}});
    // 1(5*10+6*8) + 2(4*10+6*7) + 3(4*8+5*7)
    assertEquals(463, bm.partitionFct, 1e-9);
    // Cell (0,0) has value 1 times the permanent of the minor {{5,6},{8,10}}, which is 50 + 48 =
    // 98.
    assertEquals(98. / 463, bm.posteriors[0][0], 1e-12);
    // Cell (1,2) has value 6 times the permanent of the minor {{1,2},{7,8}}, which is 8 + 14 = 22,
    // giving 132.
    assertEquals((6 * 8 + 2 * 6 * 7) / 463., bm.posteriors[1][2], 1e-12);
    // Each permutation uses exactly one cell per row and column, so every row and column sums to
    // 1.
    for (int i = 0; i < 3; i++)
    {
      double row = 0, col = 0;
      for (int j = 0; j < 3; j++) { row += bm.posteriors[i][j]; col += bm.posteriors[j][i]; }
      assertEquals(1, row, 1e-12);
      assertEquals(1, col, 1e-12);
    }
  }
}
