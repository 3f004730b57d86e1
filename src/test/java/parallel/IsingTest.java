/*
 * Parses the 3x3 grid that Ising.main prints, recomputes both energy terms from it and compares
 * them with the T1 and T2 lines.
 */
package parallel;

import static org.junit.Assert.*;

import org.junit.Test;

import testutil.Capture;

public class IsingTest
{
  @Test public void mainPrintsTheGridAndItsTwoEnergyTermsWithEachBondCountedOnce() throws Exception
  {
    String[] lines = Capture.out(() -> Ising.main(new String[0])).trim().split("\n");
    assertEquals(5, lines.length);
    int[][] s = new int[3][3];
    int sum = 0;
    for (int r = 0; r < 3; r++)
    {
      String[] f = lines[r].trim().split(" ");
      for (int c = 0; c < 3; c++) sum += s[r][c] = Integer.parseInt(f[c]);
    }
    int bonds = 0;
    for (int r = 0; r < 3; r++)
      for (int c = 0; c < 3; c++) bonds += s[r][c] * (s[r][(c + 1) % 3] + s[(r + 1) % 3][c]);
    assertEquals("T1=" + (1.0 * sum), lines[3]);
    assertEquals("T2=" + (0.5 * bonds), lines[4]);
  }
}
