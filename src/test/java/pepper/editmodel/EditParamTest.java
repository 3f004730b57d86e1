package pepper.editmodel;

import static org.junit.Assert.*;

import org.junit.Test;

import pepper.Encodings;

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

  @Test public void contextsWithoutEditsStayUnspecifiedWhenNormalized()
  {
    // Sanity check 1 gives 'c' no edit at all: after normalizing it must have weight 0, not NaN.
    EditParam p = EditParam.getSanityCheck(1);
    Encodings enc = p.getEncodings();
    int k = enc.getBoundaryEqClassId(), a = enc.char2PhoneId('a'), b = enc.char2PhoneId('b'), c = enc.char2PhoneId('c');
    assertEquals(0.0, p.substitutionCost(k, c, k, c), 0.0);
    assertEquals(0.0, p.deletionCost(k, c, k), 0.0);
    assertEquals(1.0, p.substitutionCost(k, a, k, b), 0.0);
    assertTrue(p.isNormalized(true));
  }
}
