/*
 * Accumulates expected initial-state counts, holding times and jump counts in arrays indexed by
 * the model's state indexer. They come from fully observed paths or from endpoint expectations
 * over a branch. Every call adds to the arrays; nothing resets them. CTMCExpFam.fitReversibleModel
 * reads the arrays directly through package access.
 */
package conifer.ml;

import java.util.List;

import fig.basic.Pair;
import nuts.math.RateMtxUtils;
import nuts.util.CounterMap;

/**
 * Expected sufficient statistics of CTMC paths: initial states, holding times and transitions.
 */
public class ExpectedStatistics<T> {
  public final CTMCExpFam<T> model;
  final double[] initialCounts;
  final double[] holdingTimes;
  /**
   * transitionCounts[i][j] holds expected jumps from i to j; the fit skips the diagonal.
   */
  final double[][] transitionCounts;

  public ExpectedStatistics(CTMCExpFam<T> model) {
    this.model = model;
    int n = model.stateIndexer.size();
    initialCounts = new double[n];
    holdingTimes = new double[n];
    transitionCounts = new double[n][n];
  }

  public void addInitialValue(T state, double count) {
    initialCounts[model.stateIndexer.o2i(state)] += count;
  }

  public void addMarginalizedPath(CounterMap<T, T> endpointCounts, double[][] rateMtx, Double branchLength) {
    int n = initialCounts.length;
    double[][] counts = new double[n][n];
    for (T start : endpointCounts.keySet()) {
      for (T end : endpointCounts.getCounter(start)) {
        // Repeated endpoint pairs are summed into one cell.
        counts[model.stateIndexer.o2i(start)][model.stateIndexer.o2i(end)] += endpointCounts.getCount(start, end);
      }
    }
    addMarginalizedPath(counts, rateMtx, branchLength);
  }

  /**
   * Adds the expected holding times and transitions of paths of length branchLength, given expected
   * counts of their end points; the integrals of P(s) E_kl P(t-s) come from the exponential of a block matrix.
   */
  public void addMarginalizedPath(double[][] endpointExpectations, double[][] rateMtx, Double branchLength) {
    int n = initialCounts.length;
    // P(t) is the denominator that conditions each integral on its endpoints.
    double[][] transition = RateMtxUtils.marginalTransitionMtx(rateMtx, branchLength);
    for (int k = 0; k < n; k++) {
      for (int l = 0; l < n; l++) {
        // A pair with zero rate has no expected jumps, so it skips a 2n by 2n exponential; the
        // diagonal is always computed for holding times.
        if (k != l && rateMtx[k][l] == 0.0) {
          continue;
        }
        double[][] block = new double[2 * n][2 * n];
        for (int i = 0; i < n; i++) {
          for (int j = 0; j < n; j++) {
            block[i][j] = rateMtx[i][j];
            block[n + i][n + j] = rateMtx[i][j];
          }
        }
        // The exponential of [[Q, E_kl], [0, Q]] has the integral of P(s) E_kl P(t-s) over [0, t]
        // in its top-right block (Van Loan's method).
        block[k][n + l] = 1.0;
        double[][] integrals = RateMtxUtils.marginalTransitionMtx(block, branchLength);
        double expected = 0.0;
        for (int a = 0; a < n; a++) {
          for (int b = 0; b < n; b++) {
            if (endpointExpectations[a][b] != 0.0) {
              // Zero expectations are skipped, so an endpoint pair with P_ab(t) = 0 and no weight
              // gives no 0/0.
              expected += endpointExpectations[a][b] * integrals[a][n + b] / transition[a][b];
            }
          }
        }
        if (k == l) {
          // For k equal to l, the integral is the expected time spent in k.
          holdingTimes[k] += expected;
        } else {
          // Expected jumps equal the rate times the expected time in k with a jump to l.
          transitionCounts[k][l] += rateMtx[k][l] * expected;
        }
      }
    }
  }

  /** A fully observed path: its (state index, holding time) pairs in order. */
  public void addInitialAndFullyObservedPathStatistics(List<Pair<Integer, Double>> path) {
    // The path must be non-empty; get(0) throws on an empty list.
    initialCounts[path.get(0).getFirst()]++;
    for (int i = 0; i < path.size(); i++) {
      holdingTimes[path.get(i).getFirst()] += path.get(i).getSecond();
      if (i > 0) {
        // Consecutive equal states are counted on the diagonal, which the fit ignores.
        transitionCounts[path.get(i - 1).getFirst()][path.get(i).getFirst()]++;
      }
    }
  }

  public double nSeries() {
    double result = 0.0;
    for (double count : initialCounts) {
      result += count;
    }
    return result;
  }

  public double totalTime() {
    double result = 0.0;
    for (double time : holdingTimes) {
      result += time;
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < initialCounts.length; i++) {
      result.append(model.stateIndexer.i2o(i)).append("\tinitial=").append(initialCounts[i])
          .append("\tholding=").append(holdingTimes[i]).append("\ttransitions=");
      for (int j = 0; j < initialCounts.length; j++) {
        result.append(" ").append(transitionCounts[i][j]);
      }
      result.append("\n");
    }
    return result.toString();
  }
}
