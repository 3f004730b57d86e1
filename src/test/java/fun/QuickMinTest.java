package fun;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/**
 * Two tests of QuickMin. One runs main, stops it after the header and first timing line, and
 * checks their format. The other draws 50 random lines per seed through reflection and compares
 * `QuickMin.min` with a brute-force list of the lower envelope's vertex x-coordinates.
 */
public class QuickMinTest
{
  /**
   * A private type, so the catch absorbs only the stop thrown from the stream.
   */
  private static class Stop extends RuntimeException { }

  @Test public void mainTimesTheFirstEnvelopeOf20000Lines()
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    PrintStream old = System.out;
    // main goes on to ever larger sizes: stop it after its first result line
    System.setOut(new PrintStream(bytes, true) {
      int lines = 0;
      // The second println is the first result row; throwing there ends main. Only
      // `println(String)` counts lines.
      @Override public void println(String s) { super.println(s); if (++lines == 2) throw new Stop(); }
    });
    // `fail()` runs only if main returns without printing two lines.
    try { QuickMin.main(new String[0]); fail(); }
    catch (Stop e) { }
    finally { System.setOut(old); }
    String[] lines = bytes.toString().trim().split("\n");
    assertEquals("Size\tTime\tVertices in soln", lines[0]);
    String[] f = lines[1].split("\t");
    assertEquals("20000", f[0]);
    assertTrue(Integer.parseInt(f[2]) > 0);
  }

  @Test @SuppressWarnings("unchecked")
  public void minGivesExactlyTheVerticesOfTheLowerEnvelope() throws Exception
  {
    // Reflection reaches the private `random` factory and the `slope` and `intercept` fields.
    Method random = QuickMin.LinearFct.class.getDeclaredMethod("random", Random.class);
    Field slope = QuickMin.LinearFct.class.getDeclaredField("slope"), intercept = QuickMin.LinearFct.class.getDeclaredField("intercept");
    random.setAccessible(true); slope.setAccessible(true); intercept.setAccessible(true);
    for (int seed = 0; seed < 300; seed++)
    {
      Random rand = new Random(seed);
      List<QuickMin.LinearFct> lines = new ArrayList<QuickMin.LinearFct>();
      for (int i = 0; i < 50; i++) lines.add((QuickMin.LinearFct) random.invoke(null, rand));
      int n = lines.size();
      double[] a = new double[n], b = new double[n];
      for (int i = 0; i < n; i++) { a[i] = slope.getDouble(lines.get(i)); b[i] = intercept.getDouble(lines.get(i)); }
      List<Double> expected = new ArrayList<Double>();
      for (int i = 0; i < n; i++)
        for (int j = i + 1; j < n; j++)
        {
          // Intersection of lines i and j, where the two lines take the same value. For example,
          // slopes 1 and -1 with intercepts 0 and 2 give x = 1, y = 1.
          double x = (b[j] - b[i]) / (a[i] - a[j]), y = a[i] * x + b[i];
          boolean lowest = true;
          // A crossing is an envelope vertex only if no line lies below it there; the 1e-9 slack
          // absorbs rounding.
          for (int k = 0; k < n && lowest; k++) lowest = a[k] * x + b[k] >= y - 1e-9;
          if (lowest) expected.add(x);
        }
      // Sorted ascending, so `min` must return the vertices in increasing x.
      expected.sort(null);
      assertEquals("seed " + seed, expected, QuickMin.min(lines));
    }
  }
}
