package facto;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

import testutil.Capture;

public class RasmussenTest
{
  @Test public void mainPrintsTheMatrixAndItsMinorAndEstimatesArePermanents() throws Exception
  {
    String out = Capture.out(() -> Rasmussen.main(new String[0]));
    assertTrue(out, out.contains("| 10.0 | 11.0 | 12.0 |"));
    assertTrue(out, out.endsWith("| 1.0  | 3.0  |\n+------+------+\n| 7.0  | 9.0  |\n+------+------+\n| 10.0 | 12.0 |\n+------+------+\n\n"));

    // matrices where every column choice leads to the same remaining count, so the estimate is exact
    Random rand = new Random(1);
    double[][] ones = {{1, 1, 1, 1}, {1, 1, 1, 1}, {1, 1, 1, 1}, {1, 1, 1, 1}};
    assertEquals(24, Rasmussen.permanent(ones, rand, 3), 0);
    double[][] blocks = {{1, 1, 0}, {1, 1, 0}, {0, 0, 1}};
    assertEquals(2, Rasmussen.permanent(blocks, rand, 3), 0);
    assertEquals(0, Rasmussen.permanent(new double[][] {{1, 1}, {0, 0}}, rand, 3), 0);
    double[][] m = Rasmussen.moments(blocks, rand, 3);
    assertArrayEquals(new double[] {0.5, 0.5, 0}, m[0], 0);
    assertArrayEquals(new double[] {0, 0, 1}, m[2], 0);
  }

  /** Samples are 0 or 2 here; their mean, not their median, estimates the permanent 1. */
  @Test public void estimateIsTheMeanOfUnequalSamples()
  {
    assertEquals(1, Rasmussen.permanent(new double[][] {{1, 1}, {1, 0}}, new Random(1), 1000), 0.1);
  }
}
