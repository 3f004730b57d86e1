package fun;

import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class QuickMinTest
{
  @Test public void findsEveryVertexOfTheLowerEnvelope() throws Exception
  {
    // tangents of -x^2 at -5..5: every one is on the envelope, the vertices are at the midpoints
    Constructor<QuickMin.LinearFct> line = QuickMin.LinearFct.class.getDeclaredConstructor(double.class, double.class);
    line.setAccessible(true);
    List<QuickMin.LinearFct> lines = new ArrayList<>();
    for (int a = -5; a <= 5; a++) lines.add(line.newInstance(-2.0 * a, (double) a * a));
    Collections.shuffle(lines, new Random(3));
    assertEquals(Arrays.asList(-4.5, -3.5, -2.5, -1.5, -0.5, 0.5, 1.5, 2.5, 3.5, 4.5), QuickMin.min(lines));
  }
}
