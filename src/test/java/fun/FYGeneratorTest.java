/*
 * Checks that FYGenerator prints powers of two in rows ending with a LaTeX row break, reaching
 * 2^99, and that `gen2(1, 100)` holds 2^70 at index 70.
 */
package fun;

import static org.junit.Assert.*;

import java.math.BigInteger;

import org.junit.Test;

import testutil.Capture;

public class FYGeneratorTest
{
  @Test public void printsThePowersOfTwoWithoutOverflow() throws Exception
  {
    String out = Capture.out(() -> FYGenerator.main(new String[0]));
    assertTrue(out.startsWith("1 & 2 & 4 \\\\\n8 "));
    assertTrue(out.contains(BigInteger.ONE.shiftLeft(99).toString()));
    // 2^70 is larger than any long, so this value can only be right if BigInteger arithmetic is
    // kept throughout.
    assertEquals(BigInteger.ONE.shiftLeft(70), FYGenerator.gen2(1, 100).get(70));
  }
}
