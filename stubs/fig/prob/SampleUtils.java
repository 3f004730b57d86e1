// Replacement for outside code (fig library): sampling from common distributions.
package fig.prob;

import java.util.Random;

public class SampleUtils {
  // Draws an index with probability proportional to the (not necessarily normalized) weights.
  public static int sampleMultinomial(Random rand, double[] prs) {
    double sum = 0;
    for (double p : prs) sum += p;
    double u = rand.nextDouble() * sum;
    for (int i = 0; i < prs.length; i++) {
      u -= prs[i];
      if (u < 0) return i;
    }
    for (int i = prs.length - 1; i >= 0; i--) if (prs[i] > 0) return i;
    throw new RuntimeException("No positive weight");
  }

  // Knuth's method on pieces of the mean of at most 500 (a sum of Poissons is Poisson).
  public static int samplePoisson(Random rand, double mean) {
    int total = 0;
    while (mean > 0) {
      double piece = Math.min(mean, 500);
      mean -= piece;
      double limit = Math.exp(-piece), p = rand.nextDouble();
      while (p > limit) {
        total++;
        p *= rand.nextDouble();
      }
    }
    return total;
  }

  // Gamma with the given shape and rate (mean shape/rate).
  public static double sampleGamma(Random rand, double shape, double rate) {
    return Gamma.sample(rand, shape, 1.0 / rate);
  }

  public static int[] samplePermutation(Random rand, int n) {
    int[] perm = new int[n];
    for (int i = 0; i < n; i++) perm[i] = i;
    for (int i = n - 1; i > 0; i--) {
      int j = rand.nextInt(i + 1);
      int t = perm[i];
      perm[i] = perm[j];
      perm[j] = t;
    }
    return perm;
  }
}
