/*
 * Runs TestModel's main on 2000 fully observed series, then parses the printed true and fitted 4×4
 * rate matrices and requires each fitted cell to lie within 0.1 plus 10% of the true cell.
 */
package ctmc;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import testutil.Capture;

public class TestModelTest
{
  /** 2000 fully observed paths of a random 4-state model: the fitted rate matrix is close to the true one */
  @Test public void fitsTheGeneratingRateMatrix() throws Exception
  {
    String out = Capture.out(() -> TestModel.main(new String[] {"-numSites", "2000", "-T", "2", "-rand", "3"}));
    assertTrue(out, out.contains("nSeries = 2000.0"));
    // Text before "fittedMtx =" holds the true table, starting at "trueMtx ="; text after it holds
    // the fitted one.
    String[] parts = out.split("fittedMtx =");
    List<Double> truth = cells(parts[0].substring(parts[0].indexOf("trueMtx ="))), fitted = cells(parts[1]);
    assertEquals(out, 16, truth.size());
    for (int i = 0; i < 16; i++)
      assertEquals(out, truth.get(i), fitted.get(i), 0.1 + 0.1 * Math.abs(truth.get(i)));
  }

  /**
   * Takes the numbers that follow "| " in table cells, in reading order, and stops after 16, the
   * cells of one 4×4 matrix.
   */
  private static List<Double> cells(String table)
  {
    List<Double> result = new ArrayList<Double>();
    Matcher m = Pattern.compile("\\| (-?[0-9.E-]+) ").matcher(table);
    while (m.find() && result.size() < 16) result.add(Double.parseDouble(m.group(1)));
    return result;
  }
}
