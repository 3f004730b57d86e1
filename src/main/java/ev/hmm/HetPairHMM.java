/*
 * Pair HMM over two words, with parameters given for the pair of languages the words come from.
 * States: MATCH emits a character of each word, GAP_X one of the first word only, GAP_Y one of the
 * second only; the chain starts as if it had just left MATCH and ends from any state.
 * Forward and backward run in log space.
 */
package ev.hmm;

import nuts.util.MathUtils;

import pepper.Encodings;

public class HetPairHMM {
  public static final int MATCH = 0, GAP_X = 1, GAP_Y = 2, END = 3, N_STATES = 3;

  private final String x, y;
  private final int[] xs, ys;
  /** logTrans[from][to], to ranging over the three states and END. */
  private final double[][] logTrans;
  private final double[][] logMatch;
  private final double[] logGapX, logGapY;
  private final double[][][] forward, backward;
  private final double logZ;

  public HetPairHMM(String x, String y, Encodings encodings, double[][] logTrans, double[][] logMatch,
      double[] logGapX, double[] logGapY) {
    this.x = x;
    this.y = y;
    this.xs = ids(x, encodings);
    this.ys = ids(y, encodings);
    this.logTrans = logTrans;
    this.logMatch = logMatch;
    this.logGapX = logGapX;
    this.logGapY = logGapY;
    this.forward = forward(false);
    this.backward = backward();
    this.logZ = backward[MATCH][0][0];
  }

  private static int[] ids(String word, Encodings encodings) {
    int[] result = new int[word.length()];
    for (int i = 0; i < result.length; i++)
      result[i] = encodings.char2PhoneId(word.charAt(i));
    return result;
  }

  /** Log probability of emitting, in state s, the characters ending at positions i, j (1-based). */
  private double logEmit(int s, int i, int j) {
    if (s == MATCH) return logMatch[xs[i - 1]][ys[j - 1]];
    if (s == GAP_X) return logGapX[xs[i - 1]];
    return logGapY[ys[j - 1]];
  }

  private static int di(int s) {
    return s == GAP_Y ? 0 : 1;
  }

  private static int dj(int s) {
    return s == GAP_X ? 0 : 1;
  }

  /** table[s][i][j]: log weight of the paths that emit x[0,i), y[0,j) and end in s; max instead of sum if viterbi. */
  private double[][][] forward(boolean viterbi) {
    double[][][] table = new double[N_STATES][xs.length + 1][ys.length + 1];
    for (int i = 0; i <= xs.length; i++)
      for (int j = 0; j <= ys.length; j++)
        for (int s = 0; s < N_STATES; s++) {
          if (i == 0 && j == 0) {
            table[s][i][j] = s == MATCH ? 0.0 : Double.NEGATIVE_INFINITY;
            continue;
          }
          int pi = i - di(s), pj = j - dj(s);
          if (pi < 0 || pj < 0) {
            table[s][i][j] = Double.NEGATIVE_INFINITY;
            continue;
          }
          double[] terms = new double[N_STATES];
          for (int p = 0; p < N_STATES; p++)
            terms[p] = table[p][pi][pj] + logTrans[p][s];
          table[s][i][j] = (viterbi ? max(terms) : MathUtils.logSum(terms)) + logEmit(s, i, j);
        }
    return table;
  }

  private double[][][] backward() {
    double[][][] table = new double[N_STATES][xs.length + 1][ys.length + 1];
    for (int i = xs.length; i >= 0; i--)
      for (int j = ys.length; j >= 0; j--)
        for (int s = 0; s < N_STATES; s++) {
          double[] terms = new double[N_STATES + 1];
          for (int t = 0; t < N_STATES; t++) {
            int ni = i + di(t), nj = j + dj(t);
            terms[t] = ni > xs.length || nj > ys.length ? Double.NEGATIVE_INFINITY
                : logTrans[s][t] + logEmit(t, ni, nj) + table[t][ni][nj];
          }
          terms[END] = i == xs.length && j == ys.length ? logTrans[s][END] : Double.NEGATIVE_INFINITY;
          table[s][i][j] = MathUtils.logSum(terms);
        }
    return table;
  }

  /** Log probability of the pair of words, summed over their alignments. */
  public double logSumProduct() {
    return logZ;
  }

  /** Posterior probability that the path is in state s after emitting x[0,i) and y[0,j). */
  public double posterior(int s, int i, int j) {
    return Math.exp(forward[s][i][j] + backward[s][i][j] - logZ);
  }

  /** Expected number of each transition (from a state, to a state or END) under the posterior. */
  public double[][] expectedTransitions() {
    double[][] result = new double[N_STATES][N_STATES + 1];
    for (int i = 0; i <= xs.length; i++)
      for (int j = 0; j <= ys.length; j++)
        for (int s = 0; s < N_STATES; s++) {
          for (int t = 0; t < N_STATES; t++) {
            int ni = i + di(t), nj = j + dj(t);
            if (ni <= xs.length && nj <= ys.length)
              result[s][t] += Math.exp(forward[s][i][j] + logTrans[s][t] + logEmit(t, ni, nj) + backward[t][ni][nj] - logZ);
          }
          if (i == xs.length && j == ys.length)
            result[s][END] += Math.exp(forward[s][i][j] + logTrans[s][END] - logZ);
        }
    return result;
  }

  /**
   * Adds the expected number of emissions of each pair of characters (at index a * n + b, n being
   * the number of characters) and of each character facing a gap.
   */
  public void addExpectedEmissions(double[] match, double[] gapX, double[] gapY) {
    int n = logGapX.length;
    for (int i = 1; i <= xs.length; i++)
      for (int j = 0; j <= ys.length; j++) {
        if (j > 0)
          match[xs[i - 1] * n + ys[j - 1]] += posterior(MATCH, i, j);
        gapX[xs[i - 1]] += posterior(GAP_X, i, j);
      }
    for (int i = 0; i <= xs.length; i++)
      for (int j = 1; j <= ys.length; j++)
        gapY[ys[j - 1]] += posterior(GAP_Y, i, j);
  }

  /** The most probable alignment, as the two gapped words on two lines. */
  public String viterbi() {
    double[][][] table = forward(true);
    StringBuilder top = new StringBuilder(), bottom = new StringBuilder();
    int i = xs.length, j = ys.length, s = -1;
    double best = Double.NEGATIVE_INFINITY;
    for (int t = 0; t < N_STATES; t++)
      if (table[t][i][j] + logTrans[t][END] > best) {
        best = table[t][i][j] + logTrans[t][END];
        s = t;
      }
    while (i > 0 || j > 0) {
      top.append(di(s) == 1 ? x.charAt(i - 1) : '-');
      bottom.append(dj(s) == 1 ? y.charAt(j - 1) : '-');
      int pi = i - di(s), pj = j - dj(s), previous = MATCH;
      if (pi > 0 || pj > 0)
        for (int p = 0; p < N_STATES; p++)
          if (table[p][pi][pj] + logTrans[p][s] > table[previous][pi][pj] + logTrans[previous][s])
            previous = p;
      i = pi;
      j = pj;
      s = previous;
    }
    return top.reverse() + "\n" + bottom.reverse();
  }

  private static double max(double[] values) {
    double result = Double.NEGATIVE_INFINITY;
    for (double value : values)
      result = Math.max(result, value);
    return result;
  }
}
