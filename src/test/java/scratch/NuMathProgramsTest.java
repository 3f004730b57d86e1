/*
 * Checks three numerical programs: the running mean of SimpleMCMC, the exact and Monte Carlo
 * bootstrap standard errors printed by EnumerateUnorderedWithReplacement, and the nine finite
 * coordinates that OptimizeMCMCCriterion ends with.
 */
package scratch;

import static org.junit.Assert.*;

import org.junit.Test;

import testutil.Capture;

public class NuMathProgramsTest
{
  @Test public void simpleMCMCRunningMeanApproachesTheTargetMean() throws Exception
  {
    // target density proportional to exp(-t/2)(1 - exp(-2t/3)): mean (4 - 36/49) / (2 - 6/7) = 20/7
    String[] lines = Capture.out(() -> SimpleMCMC.main(new String[0])).trim().split("\n");
    assertEquals(1000, lines.length);
    // The second tab field of the 1000th line is the running mean, and 20/7 is about 2.857.
    assertEquals(20.0 / 7.0, Double.parseDouble(lines[999].split("\t")[1]), 0.05);
  }

  @Test public void enumerateUnorderedWithReplacementGivesTheExactBootstrapError() throws Exception
  {
    String out = Capture.out(() -> EnumerateUnorderedWithReplacement.main(new String[0]));
    assertTrue(out.contains("Exact bootstrap of the std error: 2.205"));
    // The Monte Carlo estimate is only checked to begin with "2.".
    assertTrue(out.contains("MC estimation of the bootstrap of the std error with 2000 iterations: 2."));
  }

  @Test public void optimizeMCMCCriterionStopsAndPrintsAFiniteVector() throws Exception
  {
    String out = Capture.out(() -> OptimizeMCMCCriterion.main(new String[0])).trim();
    // Brackets and spaces are removed before splitting the printed vector into coordinates.
    String[] cells = out.replaceAll("[\\[\\] ]", "").split(",");
    assertEquals(9, cells.length);
    for (String cell : cells) assertTrue(Double.isFinite(Double.parseDouble(cell)));
  }
}
