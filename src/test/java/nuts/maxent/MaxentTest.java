/*
 * Runs the maxent classifier demo and parses the labels and log-probabilities it prints, checking
 * that they normalize and favour cat. It then checks that LBFGSMinimizer finds the minimum (1, -2)
 * of a quadratic whose curvatures are 200 and 2.
 */
package nuts.maxent;

import static org.junit.Assert.*;

import org.junit.Test;

import testutil.Capture;

public class MaxentTest
{
  @Test public void classifierTestPrintsLabelsAndNormalizedLogProbsFavouringCat() throws Exception
  {
    String[] lines = Capture.out(() -> MaxentClassifierTest.main(new String[0])).trim().split("\n");
    assertEquals("[bear, cat]", lines[0]);
    // Brackets and spaces are stripped so the two log-probabilities split on the comma;
    // exponentiating them gives probabilities that must sum to 1.
    String[] cells = lines[1].replaceAll("[\\[\\] ]", "").split(",");
    double bear = Math.exp(Double.parseDouble(cells[0])), cat = Math.exp(Double.parseDouble(cells[1]));
    assertEquals(1.0, bear + cat, 1e-9);
    assertTrue(cat > 0.6);
  }

  @Test public void lbfgsFindsTheMinimumOfAnIllConditionedQuadratic()
  {
    DifferentiableFunction f = new DifferentiableFunction() {
      public int dimension() { return 2; }
      public double valueAt(double[] x) { return 100 * (x[0] - 1) * (x[0] - 1) + (x[1] + 2) * (x[1] + 2) + 3; }
      public double[] derivativeAt(double[] x) { return new double[] { 200 * (x[0] - 1), 2 * (x[1] + 2) }; }
    };
    // The search starts at (5, 5), far along the steep x0 direction, and uses a tolerance of
    // 1e-12.
    double[] min = new LBFGSMinimizer().minimize(f, new double[] { 5, 5 }, 1e-12);
    assertEquals(1.0, min[0], 1e-4);
    assertEquals(-2.0, min[1], 1e-4);
  }
}
