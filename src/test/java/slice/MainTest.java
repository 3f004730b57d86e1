/*
 * Tests the slice package: the shape of main's output, cluster membership in DistributionToken,
 * and ExpectedTopLocation's running average over samples whose stick counts shrink.
 */
package slice;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import slice.likelihood.NormalLocation;
import slice.ndp.DistributionToken;
import slice.ndp.NDPLocation;
import slice.processor.ExpectedTopLocation;
import slice.stickrep.DPMSample;

import testutil.Capture;

public class MainTest
{
  @Test public void mainPrintsTheTrueTopLocationsThenTheRunningAverages() throws Exception
  {
    String[] lines = Capture.out(() -> Main.main(new String[0])).split("\n");
    assertEquals(104, lines.length); // true sample, "---", 100 averages, blank line, final average
    assertEquals("---", lines[1]);
    // The final average line must be present, and no line may contain NaN.
    assertFalse(lines[103].isEmpty());
    for (String line : lines) assertFalse(line, line.contains("NaN"));
  }

  @Test public void equalPointsOfAClusterAreEachAMember()
  {
    // Points 1.0, 1.0 and 2.0 are assigned to clusters 0, 0 and 1.
    DistributionToken<Double> token = new DistributionToken<Double>(Arrays.asList(1.0, 1.0, 2.0), Arrays.asList(0, 0, 1), 2);
    // The two equal points are both returned; duplicates are not merged.
    assertEquals(Arrays.asList(1.0, 1.0), token.membersOfCluster(0));
  }

  // the slice sampler can drop sticks: a stick missing from a later sample adds nothing to the average
  @Test public void expectedTopLocationAveragesOverSamplesWithFewerSticks()
  {
    ExpectedTopLocation processor = new ExpectedTopLocation();
    // The first sample has two sticks and the second one, each of weight 0.5 and location mean
    // 4.0.
    for (int nSticks = 2; nSticks >= 1; nSticks--) {
      DPMSample<NDPLocation<NormalLocation, List<Double>>, DistributionToken<List<Double>>> sample = new DPMSample<NDPLocation<NormalLocation, List<Double>>, DistributionToken<List<Double>>>();
      for (int k = 0; k < nSticks; k++) {
        sample.getSticks().add(0.5);
        sample.getLocationParams().add(NDPLocation.createNDPLocationFromVs(Arrays.asList(new NormalLocation(Arrays.asList(4.0), Arrays.asList(1.0))), Arrays.asList(1.0)));
      }
      processor.setSample(sample);
      processor.processStickSample(0, 0.5);
    }
    // Only the start of the average is checked: the top stick's entries and the second stick's
    // first value.
    assertTrue(processor.average().startsWith("[0.500, 1.000, 4.000] [0.125, "));
  }
}
