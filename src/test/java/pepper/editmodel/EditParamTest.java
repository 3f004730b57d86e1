package pepper.editmodel;

import static org.junit.Assert.*;

import org.junit.Test;

import testutil.Capture;

public class EditParamTest
{
  @Test public void rejectionSamplingGivesTheExactPosteriorOfTheMiddleString() throws Exception
  {
    String[] lines = Capture.out(() -> EditParam.main(new String[0])).trim().split("\n");
    assertEquals(4, lines.length);
    // P(a^i b^j | top "ab", bottom "b") under sanity check 3, worked out by hand: 'b' right after
    // the boundary is always kept, so the weights are 81, 27, 9, 6, 3, 2 out of 128.
    double[][] exact = {{0, 81, 27}, {0, 9, 6}, {0, 3, 2}};
    for (int i = 0; i < 3; i++)
    {
      String[] cells = lines[i + 1].trim().split("\t");
      for (int j = 0; j < 3; j++)
        assertEquals(exact[i][j] / 128, Double.parseDouble(cells[j + 1]), 0.01);
    }
  }
}
