package slice;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import slice.ndp.DistributionToken;

import testutil.Capture;

public class MainTest
{
  @Test public void mainPrintsTheTrueTopLocationsThenTheRunningAverages() throws Exception
  {
    String[] lines = Capture.out(() -> Main.main(new String[0])).split("\n");
    assertEquals(104, lines.length); // true sample, "---", 100 averages, blank line, final average
    assertEquals("---", lines[1]);
    assertFalse(lines[103].isEmpty());
    for (String line : lines) assertFalse(line, line.contains("NaN"));
  }

  @Test public void equalPointsOfAClusterAreEachAMember()
  {
    DistributionToken<Double> token = new DistributionToken<Double>(Arrays.asList(1.0, 1.0, 2.0), Arrays.asList(0, 0, 1), 2);
    assertEquals(Arrays.asList(1.0, 1.0), token.membersOfCluster(0));
  }
}
