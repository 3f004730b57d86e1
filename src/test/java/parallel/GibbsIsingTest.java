/*
 * Runs GibbsIsing on a 3x3 grid with a strong positive field (alpha 3) at temperature 2. From the
 * printed summary it checks that the sampler stays white and that every site's posterior of -1 is
 * near zero.
 */
package parallel;

import static org.junit.Assert.*;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import testutil.Capture;

public class GibbsIsingTest
{
  @Test public void aStrongPositiveFieldKeepsTheGridWhite() throws Exception
  {
    String out = Capture.out(() -> GibbsIsing.main(new String[] {"-MAX_ITER", "2000", "-L", "3", "-alpha", "3", "-T", "2"}));
    Matcher m = Pattern.compile("Num White=(\\d+) Num Black=(\\d+)").matcher(out);
    assertTrue(out, m.find());
    // More than 1800 of the 2000 iterations must report white, and the black count must be exactly
    // zero.
    assertTrue(out, Integer.parseInt(m.group(1)) > 1800);
    assertEquals(0, Integer.parseInt(m.group(2)));
    // posterior of -1 at each of the 9 sites
    Matcher p = Pattern.compile("(\\d\\.\\d+(E-\\d+)?), ").matcher(out);
    int sites = 0;
    while (p.find()) { assertTrue(out, Double.parseDouble(p.group(1)) < 0.05); sites++; }
    assertEquals(9, sites);
  }
}
