/*
 * Lines must be ordered as number tuples, so 1 1 9 < 1 2 < 2 < 3 10, with the empty line last;
 * -oneLine joins the sorted lines with a space after each token.
 */
package tools;

import static org.junit.Assert.*;

import org.junit.Test;

import testutil.Capture;

public class SortTupleTest
{
  @Test public void sortsLinesByTheirNumbersLexicographically() throws Exception
  {
    String out = Capture.out("3 a10\n1 b2\n\n1 b1 x9\n2\n", () -> SortTuple.main(new String[0]));
    assertEquals("1 b1 x9\n1 b2\n2\n3 a10\n\n", out);
    out = Capture.out("x 2\ny 1\n", () -> SortTuple.main(new String[] {"-oneLine"}));
    assertEquals("y 1 x 2 \n", out);
  }
}
