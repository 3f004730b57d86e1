/*
 * Runs Des1.main and parses its output. The third field of the third line must be near (5/6)^6,
 * and the number after "E = " must be near 1.7949.
 */
package fun;

import static org.junit.Assert.*;

import org.junit.Test;

import testutil.Capture;

public class Des1Test
{
  @Test public void simulatedGameMatchesTheExactChanceOfNoOneAndTheKnownExpectation() throws Exception
  {
    String out = Capture.out(() -> Des1.main(new String[0]));
    double pZero = Double.parseDouble(out.split("\n")[2].split("\t")[2]);
    // (5/6)^6 ≈ 0.335; the tolerance leaves room for simulation noise.
    assertEquals(Math.pow(5.0 / 6, 6), pZero, 0.005);
    double e = Double.parseDouble(out.substring(out.indexOf("E = ") + 4).trim());
    assertEquals(1.7949, e, 0.05);
  }
}
