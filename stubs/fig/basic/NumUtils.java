// Replacement for outside code (fig library): in-place normalisation of weight vectors.
package fig.basic;

public class NumUtils {
  public static boolean normalize(double[] a) {
    double sum = 0;
    for (double x : a) sum += x;
    if (sum <= 0 || Double.isNaN(sum) || Double.isInfinite(sum)) return false;
    for (int i = 0; i < a.length; i++) a[i] /= sum;
    return true;
  }

  public static boolean expNormalize(double[] a) {
    double max = Double.NEGATIVE_INFINITY;
    for (double x : a) max = Math.max(max, x);
    for (int i = 0; i < a.length; i++) a[i] = Math.exp(a[i] - max);
    return normalize(a);
  }

  public static void assertNormalized(double[] a) {
    double sum = 0;
    for (double x : a) {
      if (x < 0 || Double.isNaN(x)) throw new RuntimeException("Negative or NaN entry: " + x);
      sum += x;
    }
    if (Math.abs(sum - 1) > 1e-6) throw new RuntimeException("Not normalized, sum = " + sum);
  }
}
