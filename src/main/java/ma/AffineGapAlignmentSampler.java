/*
 * Draws the alignment of a bottom word with the top word it derives from, exactly from its
 * posterior under a pair HMM whose steps are matches (a top character kept or substituted),
 * insertions (a new bottom character) and deletions (a top character lost). The weights of the
 * steps come from GapAlignmentParams: TKF91 compiled for a branch length, discrete affine gap
 * parameters reestimated from counts, or the context-dependent goblin.HLParams.
 */
package ma;

import static fig.prob.SampleUtils.sampleMultinomial;

import fig.basic.NumUtils;

import goblin.DerivationTree.Derivation;
import goblin.DerivationTree.DerivationNode;
import goblin.DerivationTree.Window;
import goblin.Taxon;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import nuts.math.MeasureZeroException;
import nuts.util.Arbre;
import nuts.util.MathUtils;

public class AffineGapAlignmentSampler implements Serializable {
  private static final long serialVersionUID = 1L;

  public enum State { MATCH, INSERT, DELETE, END }

  private static final State[] STEPS = { State.MATCH, State.INSERT, State.DELETE };

  public interface GapAlignmentParams extends Serializable {
    /**
     * Log weight of the step from state `from` (MATCH at the start) into `to`, taken when the
     * first i characters of top and the first j of bot are aligned.
     */
    double logWeight(State from, State to, String top, int i, String bot, int j);
  }

  private final String top, bot;
  private final GapAlignmentParams params;

  public AffineGapAlignmentSampler(String top, String bot, GapAlignmentParams params) {
    this.top = top;
    this.bot = bot;
    this.params = params;
  }

  /** Samples the alignment of the bottom window of the derivation's word with the top window. */
  public static <P extends GapAlignmentParams> AffineGapAlignmentSampler createHLAlignmentSampler(Window top,
      Window bot, Derivation current, P params) {
    return new AffineGapAlignmentSampler(current.getTop().substring(top.start, top.end),
        current.getCurrentWord().substring(bot.start, bot.end), params);
  }

  /** Forward sums, then a backward draw of the steps from the end. */
  public Derivation sample(Random rand) throws MeasureZeroException {
    int m = top.length(), n = bot.length();
    double[][][] f = new double[STEPS.length][m + 1][n + 1];
    for (double[][] a : f)
      for (double[] b : a)
        Arrays.fill(b, Double.NEGATIVE_INFINITY);
    f[State.MATCH.ordinal()][0][0] = 0;
    for (int i = 0; i <= m; i++)
      for (int j = 0; j <= n; j++)
        for (State to : STEPS)
          if (i >= di(to) && j >= dj(to))
            f[to.ordinal()][i][j] = MathUtils.logSum(predecessorWeights(f, to, i - di(to), j - dj(to)));
    int[] ancestors = new int[n];
    State next = State.END;
    int i = m, j = n;
    do {
      double[] w = predecessorWeights(f, next, i, j);
      if (!NumUtils.expNormalize(w))
        throw new MeasureZeroException("No alignment of " + top + " and " + bot);
      if (i == 0 && j == 0) break;
      State s = STEPS[sampleMultinomial(rand, w)];
      if (s != State.DELETE) ancestors[j - 1] = s == State.MATCH ? i - 1 : -1;
      i -= di(s);
      j -= dj(s);
      next = s;
    } while (true);
    return new Derivation(ancestors, top, bot);
  }

  private double[] predecessorWeights(double[][][] f, State to, int i, int j) {
    double[] result = new double[STEPS.length];
    for (State from : STEPS)
      result[from.ordinal()] = f[from.ordinal()][i][j] == Double.NEGATIVE_INFINITY ? Double.NEGATIVE_INFINITY
          : f[from.ordinal()][i][j] + params.logWeight(from, to, top, i, bot, j);
    return result;
  }

  private static int di(State s) {
    return s == State.MATCH || s == State.DELETE ? 1 : 0;
  }

  private static int dj(State s) {
    return s == State.MATCH || s == State.INSERT ? 1 : 0;
  }

  /**
   * The steps of a derivation, ending with END; between two matches the insertions come before
   * the deletions.
   */
  public static List<State> path(int[] ancestors, int topLength) {
    List<State> result = new ArrayList<State>();
    int i = 0;
    for (int a : ancestors)
      if (a < 0) result.add(State.INSERT);
      else {
        for (; i < a; i++)
          result.add(State.DELETE);
        result.add(State.MATCH);
        i = a + 1;
      }
    for (; i < topLength; i++)
      result.add(State.DELETE);
    result.add(State.END);
    return result;
  }

  public static double logLikelihood(String top, String bot, int[] ancestors, GapAlignmentParams params) {
    double result = 0;
    State from = State.MATCH;
    int i = 0, j = 0;
    for (State s : path(ancestors, top.length())) {
      result += params.logWeight(from, s, top, i, bot, j);
      i += di(s);
      j += dj(s);
      from = s;
    }
    return result;
  }

  /**
   * A copy of the tree, whose words must all be known, in which each derivation is drawn from its
   * posterior under the parameters of its language.
   */
  public static Arbre<DerivationNode> resampleAlignments(Arbre<DerivationNode> tree,
      Map<Taxon, ? extends GapAlignmentParams> params, Random rand) throws MeasureZeroException {
    Arbre<DerivationNode> result = tree.copy();
    for (Arbre<DerivationNode> node : result.nodes())
      if (!node.isRoot()) {
        DerivationNode contents = node.getContents();
        node.setContents(new DerivationNode(contents.getLanguage(), contents.getWord(), new AffineGapAlignmentSampler(
            node.getParent().getContents().getWord(), contents.getWord(), params.get(contents.getLanguage())).sample(rand)));
      }
    return result;
  }

  /** Transition counts between the states (from MATCH, INSERT, DELETE to all four) and match counts. */
  public static class AlignmentSufficientStatistics implements Serializable {
    private static final long serialVersionUID = 1L;
    private final double[][] transitions = new double[STEPS.length][State.values().length];
    private double nSame = 0, nSubstituted = 0;

    public void add(AlignmentSufficientStatistics other) {
      for (int s = 0; s < transitions.length; s++)
        for (int t = 0; t < transitions[s].length; t++)
          transitions[s][t] += other.transitions[s][t];
      nSame += other.nSame;
      nSubstituted += other.nSubstituted;
    }

    /** The counts of the derivations of the tree. */
    public void add(Arbre<DerivationNode> tree) {
      for (Arbre<DerivationNode> node : tree.nodes()) {
        Derivation d = node.getContents().getDerivation();
        if (node.isRoot() || d == null) continue;
        State from = State.MATCH;
        int j = 0;
        for (State s : path(d.getAncestors(), d.getTop().length())) {
          transitions[from.ordinal()][s.ordinal()]++;
          if (s == State.MATCH) {
            if (d.getTop().charAt(d.getAncestors()[j]) == d.getCurrentWord().charAt(j)) nSame++;
            else nSubstituted++;
          }
          j += dj(s);
          from = s;
        }
      }
    }

    public void scale(double factor) {
      for (double[] row : transitions)
        for (int t = 0; t < row.length; t++)
          row[t] *= factor;
      nSame *= factor;
      nSubstituted *= factor;
    }
  }

  /**
   * Transition probabilities between the states, the probability that a match keeps its
   * character (else it becomes any of the other characters of the alphabet) and a uniform
   * distribution of the inserted characters.
   */
  public static class DiscreteAffineGapParameters implements GapAlignmentParams {
    private static final long serialVersionUID = 1L;
    private final double[][] transitions;
    private final double pSame;
    private final int alphabetSize;

    DiscreteAffineGapParameters(double[][] transitions, double pSame, int alphabetSize) {
      this.transitions = transitions;
      this.pSame = pSame;
      this.alphabetSize = alphabetSize;
    }

    public static DiscreteAffineGapParameters createFromTKF(GapAlignmentParams compiledTKF) {
      return (DiscreteAffineGapParameters) compiledTKF;
    }

    /** Maximum likelihood estimate from the counts; rows without counts are kept. */
    public DiscreteAffineGapParameters reestimate(AlignmentSufficientStatistics stats) {
      double[][] result = new double[transitions.length][];
      for (int s = 0; s < transitions.length; s++) {
        double total = 0;
        for (double c : stats.transitions[s])
          total += c;
        result[s] = transitions[s].clone();
        if (total > 0)
          for (int t = 0; t < result[s].length; t++)
            result[s][t] = stats.transitions[s][t] / total;
      }
      double nMatches = stats.nSame + stats.nSubstituted;
      return new DiscreteAffineGapParameters(result, nMatches > 0 ? stats.nSame / nMatches : pSame, alphabetSize);
    }

    @Override
    public double logWeight(State from, State to, String top, int i, String bot, int j) {
      double result = Math.log(transitions[from.ordinal()][to.ordinal()]);
      if (to == State.MATCH)
        result += Math.log(top.charAt(i) == bot.charAt(j) ? pSame : (1 - pSame) / (alphabetSize - 1));
      if (to == State.INSERT)
        result -= Math.log(alphabetSize);
      return result;
    }

    @Override
    public String toString() {
      StringBuilder result = new StringBuilder("pSame=" + pSame);
      for (State s : STEPS)
        for (State t : State.values())
          result.append(", " + s + "->" + t + "=" + transitions[s.ordinal()][t.ordinal()]);
      return result.toString();
    }
  }

  /**
   * TKF91: residues are inserted at rate lambda and deleted at rate mu, and substituted at rate
   * substitutionRate towards a uniform choice among the alphabet's characters.
   */
  public static class TKFParams implements Serializable {
    private static final long serialVersionUID = 1L;
    private final double lambda, mu, substitutionRate;
    private final int alphabetSize;

    public TKFParams(double lambda, double mu, double substitutionRate, int alphabetSize) {
      this.lambda = lambda;
      this.mu = mu;
      this.substitutionRate = substitutionRate;
      this.alphabetSize = alphabetSize;
    }

    /** The pair HMM of TKF91 for a branch of length t. */
    public GapAlignmentParams compile(double t) {
      double alpha = Math.exp(-mu * t), kappa = lambda / mu;
      double e = Math.exp((lambda - mu) * t);
      double beta = lambda * (1 - e) / (mu - lambda * e);
      double gamma = 1 - mu * (1 - e) / ((1 - alpha) * (mu - lambda * e));
      double[][] transitions = new double[STEPS.length][];
      for (State s : STEPS) {
        double stay = s == State.DELETE ? gamma : beta;
        transitions[s.ordinal()] = new double[] { (1 - stay) * kappa * alpha, stay, (1 - stay) * kappa * (1 - alpha),
            (1 - stay) * (1 - kappa) };
      }
      double kept = Math.exp(-substitutionRate * t);
      return new DiscreteAffineGapParameters(transitions, kept + (1 - kept) / alphabetSize, alphabetSize);
    }
  }
}
