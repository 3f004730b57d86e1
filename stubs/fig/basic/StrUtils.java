// Replacement for outside code (fig library): string helpers.
package fig.basic;

public class StrUtils {
  public static String join(Iterable<?> items, String sep) {
    StringBuilder b = new StringBuilder();
    boolean first = true;
    for (Object o : items) {
      if (!first) b.append(sep);
      b.append(o);
      first = false;
    }
    return b.toString();
  }

  public static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }
}
