/*
 * Checks the distance printed by the demo main, and that the distance from the empty string to
 * "ab" is its length, 2. It also checks that findBestWord picks "abc", which lies one edit from
 * each of the other three candidates.
 */
package pepper.editmodel;

import static org.junit.Assert.*;

import org.junit.Test;

import testutil.Capture;

public class BayesRiskMinimizerTest
{
  @Test public void levenshteinDistanceAndMinimumRiskWord() throws Exception
  {
    assertEquals("Dist:3.0", Capture.out(() -> BayesRiskMinimizer.main(new String[0])).trim());
    assertEquals(2.0, BayesRiskMinimizer.computeDist("", "ab"), 0.0);
    assertEquals("abc", new BayesRiskMinimizer().findBestWord(new String[] {"abd", "abc", "xbc", "abcc"}));
  }
}
