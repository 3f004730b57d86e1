/*
 * Checks HetPairHMM on x = "abc" and y = "ca" against brute force. The test draws random
 * log-probability tables. `enumerate` walks every alignment path and fills `total`, `best`,
 * `bestAlignment` and `matched`. Those sums are then compared with the model's log-likelihood,
 * Viterbi alignment, match posteriors and expected END transitions, so `enumerate` must run before
 * any assert.
 */
package ev.hmm;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

import pepper.Encodings;

public class HetPairHMMTest
{
  /**
   * The fixed seed makes every drawn table, and so the whole test, repeat. Field initializers draw
   * `gapX`, then `gapY`, before the test draws `trans` and the match pairs.
   */
  private final Random rand = new Random(1);
  private final double[][] trans = new double[3][], match = new double[3][];
  private final double[] gapX = logDistribution(3), gapY = logDistribution(3);
  private final String x = "abc", y = "ca";
  private double total, best;
  private String bestAlignment;
  /**
   * Cell (a, b), with 1-based positions, sums the probabilities of the complete paths that align x
   * position a with y position b.
   */
  private final double[][] matched = new double[x.length() + 1][y.length() + 1];

  /**
   * Weights lie in [0.1, 1.1), so no log is minus infinity. For example, weights 0.5 and 1.5 give
   * log 0.25 and log 0.75.
   */
  private double[] logDistribution(int n)
  {
    double[] result = new double[n];
    double sum = 0;
    for (int i = 0; i < n; i++) sum += result[i] = 0.1 + rand.nextDouble();
    for (int i = 0; i < n; i++) result[i] = Math.log(result[i] / sum);
    return result;
  }

  /** Every path from (i, j) in state s, with the probability p of the path so far. */
  private void enumerate(int i, int j, int s, double p, String top, String bottom, double[][] matches)
  {
    // At the end cell the END transition closes the path. The other branches below cannot fire
    // here, so no return is needed.
    if (i == x.length() && j == y.length())
    {
      double complete = p * Math.exp(trans[s][HetPairHMM.END]);
      total += complete;
      for (int a = 0; a <= x.length(); a++)
        for (int b = 0; b <= y.length(); b++) matched[a][b] += matches[a][b] * complete;
      if (complete > best) { best = complete; bestAlignment = top + "\n" + bottom; }
    }
    if (i < x.length() && j < y.length())
    {
      // A deep copy keeps this match mark out of sibling branches. The gap branches pass `matches`
      // on unchanged, since they never write to it.
      double[][] next = new double[matches.length][];
      for (int a = 0; a < next.length; a++) next[a] = matches[a].clone();
      // Consuming x[i] and y[j] marks cell (i + 1, j + 1), matching the 1-based posterior indices.
      next[i + 1][j + 1] = 1;
      enumerate(i + 1, j + 1, HetPairHMM.MATCH, p * Math.exp(trans[s][HetPairHMM.MATCH] + match[x.charAt(i) - 'a'][y.charAt(j) - 'a']),
          top + x.charAt(i), bottom + y.charAt(j), next);
    }
    if (i < x.length())
      enumerate(i + 1, j, HetPairHMM.GAP_X, p * Math.exp(trans[s][HetPairHMM.GAP_X] + gapX[x.charAt(i) - 'a']), top + x.charAt(i), bottom + "-", matches);
    if (j < y.length())
      enumerate(i, j + 1, HetPairHMM.GAP_Y, p * Math.exp(trans[s][HetPairHMM.GAP_Y] + gapY[y.charAt(j) - 'a']), top + "-", bottom + y.charAt(j), matches);
  }

  @Test public void forwardBackwardAndViterbiAgreeWithEnumeratingTheAlignments()
  {
    for (int s = 0; s < 3; s++) trans[s] = logDistribution(4);
    double[] pairs = logDistribution(9);
    for (int a = 0; a < 3; a++) match[a] = java.util.Arrays.copyOfRange(pairs, 3 * a, 3 * a + 3);
    HetPairHMM hmm = new HetPairHMM(x, y, Encodings.toyEncodings(), trans, match, gapX, gapY);
    // The start is taken as state MATCH, so the first step of every path uses row `trans[MATCH]`.
    enumerate(0, 0, HetPairHMM.MATCH, 1.0, "", "", new double[x.length() + 1][y.length() + 1]);

    assertEquals(Math.log(total), hmm.logSumProduct(), 1e-10);
    assertEquals(bestAlignment, hmm.viterbi());
    for (int i = 1; i <= x.length(); i++)
      for (int j = 1; j <= y.length(); j++)
        assertEquals(matched[i][j] / total, hmm.posterior(HetPairHMM.MATCH, i, j), 1e-10);
    double[][] expected = hmm.expectedTransitions();
    double ends = 0;
    // Each path uses exactly one END transition, so the expected END counts over the three states
    // sum to 1.
    for (int s = 0; s < 3; s++) ends += expected[s][HetPairHMM.END];
    assertEquals(1.0, ends, 1e-10);
  }
}
