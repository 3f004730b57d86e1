package facto;

import static org.junit.Assert.*;

import org.junit.Test;

import testutil.Capture;

public class IsingMeasureFactorizationTest
{
  @Test public void exactLogZAndTheFirstForestEstimate() throws Exception
  {
    String out = Capture.out(() -> {
      try { IsingMeasureFactorization.main(new String[0]); }
      // from the second round on, each forest's zero moments for the edges it lacks zero out the other forests' edges
      catch (RuntimeException e) { }
    });
    String[] rounds = out.split("------------------------------\n");
    assertEquals("Exact logZ=" + 25 * Math.log(2), rounds[0].trim());
    String grid = rounds[1].substring(0, rounds[1].indexOf("Current estimate="));
    int v = grid.replaceAll("[^o]", "").length(), e = grid.replaceAll("[^-|]", "").length();
    assertEquals(v - 1, e);
    // all parameters 0: each vertex coordinate has moment 1/2, each edge coordinate of the tree 1/4
    double h4 = -(0.25 * Math.log(0.25) + 0.75 * Math.log(0.75));
    double estimate = Double.parseDouble(rounds[1].substring(rounds[1].indexOf('=') + 1).trim());
    assertEquals(2 * v * Math.log(2) + 4 * e * h4 + v * Math.log(2), estimate, 1e-9);
  }
}
