// Replacement for outside code (fig library): maximum weight assignment (Hungarian algorithm).
package fig.basic;

import java.util.Arrays;

public class BipartiteMatcher {
  // Returns r with r[i] the column given to row i, maximizing the sum of w[i][r[i]] (rows <= columns).
  public int[] findMaxWeightAssignment(double[][] w) {
    int n = w.length, m = w[0].length;
    double[] u = new double[n + 1], v = new double[m + 1];
    int[] p = new int[m + 1], way = new int[m + 1];
    for (int i = 1; i <= n; i++) {
      p[0] = i;
      int j0 = 0;
      double[] minv = new double[m + 1];
      Arrays.fill(minv, Double.POSITIVE_INFINITY);
      boolean[] used = new boolean[m + 1];
      do {
        used[j0] = true;
        int i0 = p[j0], j1 = 0;
        double delta = Double.POSITIVE_INFINITY;
        for (int j = 1; j <= m; j++) {
          if (used[j]) continue;
          double cur = -w[i0 - 1][j - 1] - u[i0] - v[j];
          if (cur < minv[j]) { minv[j] = cur; way[j] = j0; }
          if (minv[j] < delta) { delta = minv[j]; j1 = j; }
        }
        for (int j = 0; j <= m; j++) {
          if (used[j]) { u[p[j]] += delta; v[j] -= delta; }
          else minv[j] -= delta;
        }
        j0 = j1;
      } while (p[j0] != 0);
      do {
        int j1 = way[j0];
        p[j0] = p[j1];
        j0 = j1;
      } while (j0 != 0);
    }
    int[] result = new int[n];
    for (int j = 1; j <= m; j++) if (p[j] != 0) result[p[j] - 1] = j - 1;
    return result;
  }
}
