// Replacement for outside code (fig library): list helpers.
package fig.basic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListUtils {
  @SafeVarargs
  public static <T> List<T> newList(T... items) {
    return new ArrayList<T>(Arrays.asList(items));
  }

  public static List<Double> toList(double[] a) {
    List<Double> list = new ArrayList<Double>();
    for (double x : a) list.add(x);
    return list;
  }

  public static int maxIndex(double[] a) {
    int best = 0;
    for (int i = 1; i < a.length; i++) if (a[i] > a[best]) best = i;
    return best;
  }
}
