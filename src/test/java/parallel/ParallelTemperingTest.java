package parallel;

import static org.junit.Assert.*;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import testutil.Capture;

public class ParallelTemperingTest
{
  @Test public void swapsAreAlwaysAcceptedWhenOnlyTheUntemperedFieldDiffers() throws Exception
  {
    // a 1x1 grid has no bonds, so the chains differ only in alpha * spin, which tempering leaves alone
    String out = Capture.out(() -> ParallelTempering.main(new String[] {"-L", "1", "-alpha", "1", "-MAX_ITER", "20000"}));
    Matcher m = Pattern.compile("Num total iter=(\\d+) Num iter=(\\d+) Num swaps=(\\d+)").matcher(out);
    assertTrue(out, m.find());
    int total = Integer.parseInt(m.group(1)), sweeps = Integer.parseInt(m.group(2));
    assertEquals(20000, total);
    assertTrue(out, sweeps > 5000 && sweeps < 15000);
    assertEquals(total - sweeps, Integer.parseInt(m.group(3)));
  }

  @Test public void theFirstPosteriorCountsOnlyTheStatesOfTheFirstTemperature() throws Exception
  {
    // 2x2 grid, field 0.5: P(spin -1) at a site is about 0.02 at T = 1 and about 0.27 at T = 100
    ParallelTempering pt = new ParallelTempering();
    pt.temperatures = new double[] {1, 100};
    pt.L = 2;
    pt.alpha = 0.5;
    pt.MAX_ITER = 100000;
    String[] lines = Capture.out(pt::run).split("\n");
    for (String row : new String[] {lines[lines.length - 2], lines[lines.length - 1]})
      for (String p : row.split(", "))
        assertTrue(row, Double.parseDouble(p) < 0.06);
  }
}
