/*
 * Checks the demo output of MinEditDistance and the average pairwise distance of a group. "ab",
 * "ac" and "bc" each differ by one substitution costing 2, so the mean is 2. A single word has no
 * pairs, and its average is NaN.
 */
package practice;

import static org.junit.Assert.*;

import org.junit.Test;

import testutil.Capture;

public class MinEditDistanceTest
{
  @Test public void substitutionCostsTwo() throws Exception
  {
    String[] lines = Capture.out(() -> MinEditDistance.main(new String[0])).trim().split("\n");
    assertEquals("MED=5", lines[0].trim());
    assertEquals(8, lines.length);
    MinEditDistance group = new MinEditDistance("g");
    for (String w : new String[] {"ab", "ac", "bc"}) group.addWord(w);
    assertEquals(2.0, group.computeAverageDistance(), 0.0);
    MinEditDistance single = new MinEditDistance("h");
    single.addWord("ab");
    assertTrue(Double.isNaN(single.computeAverageDistance()));
  }
}
