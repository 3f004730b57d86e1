/*
 * Each test runs a sampling program's main, parses the estimate it prints, and compares it with a
 * closed form, using a tolerance wide enough for Monte Carlo error.
 */
package scratch;

import static org.junit.Assert.*;

import org.junit.Test;

import testutil.Capture;

public class SamplingProgramsTest
{
  @Test public void dicesSumIsDivisibleBy19AboutOnceIn19() throws Exception
  {
    double fraction = Double.parseDouble(Capture.out(() -> Dices.main(new String[0])).trim());
    assertEquals(1.0 / 19, fraction, 0.012);
  }

  @Test public void ehrenfestMeanRecurrenceOfTheMiddleStateIsOneOverItsStationaryMass() throws Exception
  {
    double mean = Double.parseDouble(Capture.out(() -> Ehrenfest.main(new String[0])).trim());
    // 2^100 / C(100,50)
    double binom = 1;
    // Builds C(100,50) as the product of (50+k)/k in doubles; the expected mean, 2^100 /
    // C(100,50), is about 12.56.
    for (int k = 1; k <= 50; k++) binom *= (50.0 + k) / k;
    assertEquals(Math.pow(2, 100) / binom, mean, 0.6);
  }

  @Test public void modeVsSampleComparesTheDensityAtTheModeWithSampledPoints() throws Exception
  {
    String[] lines = Capture.out(() -> ModeVsSample.main(new String[0])).trim().split("\n");
    // The first line must be 1000 times the log density of a normal with variance 0.11 at its
    // mean.
    assertEquals(1000 * -0.5 * Math.log(2 * Math.PI * 0.11), Double.parseDouble(lines[0].split("=")[1]), 1e-6);
    // The expected log density of a draw from a variance-0.1 normal is -0.5 log(2 pi 0.1) - 0.5
    // per point.
    double expectedSample = 1000 * (-0.5 * Math.log(2 * Math.PI * 0.1) - 0.5);
    assertEquals(expectedSample, Double.parseDouble(lines[1].split("=")[1]), 80);
  }

  @Test public void shrinkingBallsMeanLogNormIsMinusOneHalf() throws Exception
  {
    String out = Capture.out(() -> ShrinkingBalls.main(new String[0])).trim();
    assertEquals(-0.5, Double.parseDouble(out.replace("Exp = ", "")), 0.03);
  }

  @Test public void dirichletSeqnPrintsProbabilityVectorsEvenAfterCollapse() throws Exception
  {
    String[] lines = Capture.out(() -> DirichletSeqn.main(new String[0])).trim().split("\n");
    assertEquals(10000, lines.length);
    for (String line : lines)
    {
      // Each line is a probability pair, nonnegative and summing to 1 within 1e-9.
      String[] p = line.replaceAll("[\\[\\]]", "").split(", ");
      double a = Double.parseDouble(p[0]), b = Double.parseDouble(p[1]);
      assertTrue(line, a >= 0 && b >= 0);
      assertEquals(line, 1.0, a + b, 1e-9);
    }
    assertEquals(0.5, Double.parseDouble(lines[0].split(",")[0].substring(1)), 0.2);
  }
}
