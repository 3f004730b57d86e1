package slice;

import static org.junit.Assert.*;

import org.junit.Test;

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
}
