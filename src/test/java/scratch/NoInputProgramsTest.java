/*
 * Runs scratch programs that take no input and checks either a static helper directly or the
 * length and first values of what main prints.
 */
package scratch;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

import testutil.Capture;

public class NoInputProgramsTest
{
  @Test public void drunkBirdReturnsHomeOnlyByRetracingItsFirstStepInTwoSteps()
  {
    Random rand = new Random(3);
    // A single step can never bring the bird home.
    assertFalse(DrunkBird.birdGetsLost(1, rand));
    int back = 0, n = 60000;
    // Over two steps the bird returns only if the second step undoes the first, which must happen
    // about one time in six.
    for (int i = 0; i < n; i++) if (DrunkBird.birdGetsLost(2, rand)) back++;
    assertEquals(1.0 / 6.0, back / (double) n, 0.01);
  }

  @Test public void renewalPrintsFiniteRangesPerStep() throws Exception
  {
    String[] lines = Capture.out(() -> Renewal.main(new String[0])).trim().split("\n");
    // Ten lines; the first is exactly 1.0 and none exceeds 1.
    assertEquals(10, lines.length);
    assertEquals(1.0, Double.parseDouble(lines[0]), 0.0);
    for (String line : lines) assertTrue(Double.parseDouble(line) <= 1.0);
  }

  @Test public void phaseTransitionGivesTheExpectedNumberOfTables() throws Exception
  {
    // E[K] = sum_i alpha/(alpha+i) for a Chinese restaurant process with N customers
    double expected = 0;
    // With alpha = 2 the first terms are 1, 2/3 and 1/2.
    for (int i = 0; i < 200; i++) expected += 2.0 / (2.0 + i);
    assertEquals(expected, PhaseTransition.expectedK(200, 2.0), 1e-9);
    String out = Capture.out(() -> PhaseTransition.main(new String[0]));
    assertEquals(2000, out.trim().split("\n").length);
  }

  @Test public void splitPRecombinesTheShares() throws Exception
  {
    String out = Capture.out(() -> SplitP.main(new String[0]));
    // The recombined text is followed by a NUL character.
    assertTrue(out.contains("Decyphered:test balh\0"));
  }

  @Test public void filterReplacesSlashes() throws Exception
  {
    assertEquals("asdf_asdf", Capture.out(() -> Filter.main(new String[0])).trim());
  }

  @Test public void tpTestPrintsTheSurvivalTermOfEachThousandthStep() throws Exception
  {
    String[] lines = Capture.out(() -> TPTest.main(new String[0])).trim().split("\n");
    assertEquals(1000, lines.length);
    // The first printed term equals 0.5^10.
    assertEquals(Math.pow(0.5, 10), Double.parseDouble(lines[0]), 1e-15);
  }
}
