package gep.model;

import static org.junit.Assert.*;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import testutil.Capture;

/**
 * Runs SufficientStatisticsImpl.main and splits its output at "StateTrans:" into three prints.
 * Each of the 10 base-measure counts of the first print must be back unchanged in the third, which
 * must also hold exactly 10 entries at 0.0.
 */
public class SufficientStatisticsImplTest
{
  @Test public void addingThenSubtractingGivesBackTheCounts() throws Exception
  {
    String out = Capture.out(() -> SufficientStatisticsImpl.main(new String[0]));
    String[] prints = out.split("StateTrans:");
    // Four pieces are the three prints plus the text before the first one.
    assertEquals(4, prints.length);
    // every base-measure count of the first print is back in the third; the added keys are at zero
    String bmBefore = prints[1].substring(prints[1].indexOf("BM:")), bmAfter = prints[3].substring(prints[3].indexOf("BM:"));
    Matcher m = Pattern.compile("(-?\\d+) : ([0-9.E-]+)").matcher(bmBefore);
    int n = 0;
    for (; m.find(); n++) {
      // The key must follow '[' or a space, so key 1 matches neither "-1" nor "11".
      Matcher back = Pattern.compile("[\\[ ]" + m.group(1) + " : ([0-9.E-]+)").matcher(bmAfter);
      assertTrue(back.find());
      assertEquals(Double.parseDouble(m.group(2)), Double.parseDouble(back.group(1)), 1e-12);
    }
    assertEquals(10, n);
    // The -1 limit keeps a trailing piece, so the count is the number of " : 0.0" entries followed
    // by a comma or ']'.
    assertEquals(10, bmAfter.split(" : 0\\.0[,\\]]", -1).length - 1);
  }
}
