/*
 * Log-linear parameters of the pair HMMs of all language pairs: each emission and transition
 * distribution is a softmax of feature weights, the features shared by the pairs and specific to
 * each (see FeatureExtractor). Trained by EM: expected counts from forward-backward are added per
 * language pair, then the weights are fitted to them by L-BFGS with a Gaussian prior.
 * Multiple alignments are built from the pairwise posteriors by greedily joining the most probable
 * matched pairs of characters that keep the columns a partial order.
 */
package ev.par;

import ev.hmm.HetPairHMM;

import fig.basic.Option;

import goblin.Taxon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ma.MSAPoset;
import ma.SequenceType;

import nuts.maxent.DifferentiableFunction;
import nuts.maxent.LBFGSMinimizer;
import nuts.maxent.MaxentClassifier.MaxentOptions;
import nuts.util.Counter;
import nuts.util.Indexer;
import nuts.util.MathUtils;

import pepper.Encodings;

public class ExponentialFamily {
  public static class ExponentialFamilyOptions {
    @Option(gloss = "Kind of sequences aligned")
    public SequenceType encodingType = SequenceType.PHONEMES;
  }

  private final Encodings encodings;
  private final FeatureExtractor extractor;
  private final MaxentOptions<?> maxentOptions;
  private final Counter<String> weights;
  /** Expected counts [kind][outcome] per language pair, since the last update. */
  private final Map<String, double[][]> counts = new LinkedHashMap<String, double[][]>();
  /** Log probabilities [kind][outcome] per language pair under the current weights. */
  private final Map<String, double[][]> logProbs = new HashMap<String, double[][]>();

  private ExponentialFamily(Encodings encodings, MaxentOptions<?> maxentOptions, Counter<String> weights) {
    this.encodings = encodings;
    this.extractor = new FeatureExtractor(encodings);
    this.maxentOptions = maxentOptions;
    this.weights = weights;
  }

  /** The weights start from the given ones, or from zero (uniform distributions) if null. */
  public static <X> ExponentialFamily createExpfam(MaxentOptions<X> maxentOptions, ExponentialFamilyOptions options,
      FeatureExtractor.FeatureOptions featureOptions, Counter<String> initialWeights) {
    try {
      return new ExponentialFamily(options.encodingType.encodings(featureOptions.hydrophobicModeling), maxentOptions,
          initialWeights == null ? new Counter<String>() : initialWeights);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private static String pair(Taxon l1, Taxon l2) {
    return l1 + "," + l2;
  }

  private double[][] logProbs(String pair) {
    if (!logProbs.containsKey(pair)) {
      double[][] result = new double[FeatureExtractor.N_KINDS][];
      for (int kind = 0; kind < result.length; kind++) {
        result[kind] = new double[extractor.nOutcomes(kind)];
        for (int outcome = 0; outcome < result[kind].length; outcome++)
          for (String feature : extractor.features(kind, outcome, pair))
            result[kind][outcome] += weights.getCount(feature);
        double logNorm = MathUtils.logSum(result[kind]);
        for (int outcome = 0; outcome < result[kind].length; outcome++)
          result[kind][outcome] -= logNorm;
      }
      logProbs.put(pair, result);
    }
    return logProbs.get(pair);
  }

  /** The pair HMM of word w1 of language l1 and word w2 of language l2. */
  public HetPairHMM getHMM(String w1, String w2, Taxon l1, Taxon l2) {
    double[][] current = logProbs(pair(l1, l2));
    int n = extractor.nChars();
    double[][] logMatch = new double[n][n];
    for (int a = 0; a < n; a++)
      System.arraycopy(current[FeatureExtractor.EMIT_MATCH], a * n, logMatch[a], 0, n);
    double[][] logTrans = new double[HetPairHMM.N_STATES][];
    for (int s = 0; s < logTrans.length; s++)
      logTrans[s] = current[FeatureExtractor.TRANS + s];
    return new HetPairHMM(w1, w2, encodings, logTrans, logMatch, current[FeatureExtractor.EMIT_GAP_X],
        current[FeatureExtractor.EMIT_GAP_Y]);
  }

  /** Adds the expected counts of the HMM (made by getHMM for l1, l2) to those of the language pair. */
  public void addSufficientStatistics(HetPairHMM hmm, Taxon l1, Taxon l2) {
    String pair = pair(l1, l2);
    if (!counts.containsKey(pair)) {
      double[][] zeros = new double[FeatureExtractor.N_KINDS][];
      for (int kind = 0; kind < zeros.length; kind++)
        zeros[kind] = new double[extractor.nOutcomes(kind)];
      counts.put(pair, zeros);
    }
    double[][] current = counts.get(pair);
    hmm.addExpectedEmissions(current[FeatureExtractor.EMIT_MATCH], current[FeatureExtractor.EMIT_GAP_X],
        current[FeatureExtractor.EMIT_GAP_Y]);
    double[][] transitions = hmm.expectedTransitions();
    for (int s = 0; s < transitions.length; s++)
      for (int t = 0; t < transitions[s].length; t++)
        current[FeatureExtractor.TRANS + s][t] += transitions[s][t];
  }

  /** Fits the weights to the counts added since the last update (M step), then forgets the counts. */
  public void updateParameters() {
    final Indexer<String> indexer = new Indexer<String>();
    final List<double[]> data = new ArrayList<double[]>();
    final List<int[][]> features = new ArrayList<int[][]>();
    for (String pair : counts.keySet())
      for (int kind = 0; kind < FeatureExtractor.N_KINDS; kind++) {
        double[] current = counts.get(pair)[kind];
        int[][] indices = new int[current.length][];
        for (int outcome = 0; outcome < current.length; outcome++) {
          List<String> names = extractor.features(kind, outcome, pair);
          indices[outcome] = new int[names.size()];
          for (int f = 0; f < names.size(); f++) {
            if (!indexer.containsObject(names.get(f)))
              indexer.addToIndex(names.get(f));
            indices[outcome][f] = indexer.o2i(names.get(f));
          }
        }
        data.add(current);
        features.add(indices);
      }
    final double sigmaSquared = maxentOptions.sigmaSquared;
    DifferentiableFunction objective = new DifferentiableFunction() {
      public int dimension() {
        return indexer.size();
      }

      public double valueAt(double[] w) {
        return valueAndGradient(w, null);
      }

      public double[] derivativeAt(double[] w) {
        double[] gradient = new double[w.length];
        valueAndGradient(w, gradient);
        return gradient;
      }

      /** Negative expected log-likelihood plus the prior; adds the gradient into gradient unless null. */
      private double valueAndGradient(double[] w, double[] gradient) {
        double result = 0.0;
        for (int i = 0; i < w.length; i++) {
          result += w[i] * w[i] / (2 * sigmaSquared);
          if (gradient != null) gradient[i] += w[i] / sigmaSquared;
        }
        for (int d = 0; d < data.size(); d++) {
          double[] count = data.get(d);
          int[][] indices = features.get(d);
          double[] logits = new double[count.length];
          double total = 0.0;
          for (int o = 0; o < count.length; o++) {
            for (int f : indices[o])
              logits[o] += w[f];
            total += count[o];
          }
          double logNorm = MathUtils.logSum(logits);
          for (int o = 0; o < count.length; o++) {
            result -= count[o] * (logits[o] - logNorm);
            if (gradient != null)
              for (int f : indices[o])
                gradient[f] += total * Math.exp(logits[o] - logNorm) - count[o];
          }
        }
        return result;
      }
    };
    double[] start = new double[indexer.size()];
    for (int i = 0; i < start.length; i++)
      start[i] = weights.getCount(indexer.i2o(i));
    double[] fitted = new LBFGSMinimizer().minimize(objective, start, maxentOptions.tolerance);
    for (int i = 0; i < fitted.length; i++)
      weights.setCount(indexer.i2o(i), fitted[i]);
    counts.clear();
    logProbs.clear();
  }

  /**
   * Multiple alignment of the words: starting from one column per character, the pairs of
   * characters are taken by decreasing posterior probability of being matched (from the pair HMM
   * of their two words), and their columns joined whenever the result has at most one character
   * of each word per column and the columns stay a partial order.
   */
  public MSAPoset maxRecallAlignFromAllPairs(Map<Taxon, String> sequences) {
    List<Taxon> taxa = new ArrayList<Taxon>(sequences.keySet());
    int[] offsets = new int[taxa.size() + 1];
    for (int t = 0; t < taxa.size(); t++)
      offsets[t + 1] = offsets[t] + sequences.get(taxa.get(t)).length();
    final int n = offsets[taxa.size()];
    int[] taxonOf = new int[n];
    for (int t = 0; t < taxa.size(); t++)
      for (int c = offsets[t]; c < offsets[t + 1]; c++)
        taxonOf[c] = t;
    List<double[]> candidates = new ArrayList<double[]>();
    for (int t1 = 0; t1 < taxa.size(); t1++)
      for (int t2 = t1 + 1; t2 < taxa.size(); t2++) {
        String w1 = sequences.get(taxa.get(t1)), w2 = sequences.get(taxa.get(t2));
        HetPairHMM hmm = getHMM(w1, w2, taxa.get(t1), taxa.get(t2));
        for (int i = 0; i < w1.length(); i++)
          for (int j = 0; j < w2.length(); j++)
            candidates.add(new double[] {hmm.posterior(HetPairHMM.MATCH, i + 1, j + 1), offsets[t1] + i, offsets[t2] + j});
      }
    Collections.sort(candidates, (c1, c2) -> Double.compare(c2[0], c1[0]));
    int[] parent = new int[n];
    Map<Integer, List<Integer>> members = new HashMap<Integer, List<Integer>>();
    for (int c = 0; c < n; c++) {
      parent[c] = c;
      members.put(c, new ArrayList<Integer>(Collections.singletonList(c)));
    }
    for (double[] candidate : candidates) {
      int r1 = find(parent, (int) candidate[1]), r2 = find(parent, (int) candidate[2]);
      if (r1 == r2 || sharesWord(members.get(r1), members.get(r2), taxonOf)
          || precedes(r1, r2, parent, members, taxonOf, offsets) || precedes(r2, r1, parent, members, taxonOf, offsets))
        continue;
      parent[r2] = r1;
      members.get(r1).addAll(members.remove(r2));
    }
    Map<Integer, Map<Taxon, Integer>> columns = new LinkedHashMap<Integer, Map<Taxon, Integer>>();
    for (int c = 0; c < n; c++) {
      int root = find(parent, c);
      if (!columns.containsKey(root))
        columns.put(root, new LinkedHashMap<Taxon, Integer>());
      columns.get(root).put(taxa.get(taxonOf[c]), c - offsets[taxonOf[c]]);
    }
    return new MSAPoset(sequences, columns.values());
  }

  private static int find(int[] parent, int c) {
    while (parent[c] != c)
      c = parent[c] = parent[parent[c]];
    return c;
  }

  private static boolean sharesWord(List<Integer> column1, List<Integer> column2, int[] taxonOf) {
    Set<Integer> words = new HashSet<Integer>();
    for (int c : column1)
      words.add(taxonOf[c]);
    for (int c : column2)
      if (words.contains(taxonOf[c]))
        return true;
    return false;
  }

  /** Whether column 'from' comes before column 'to': a path of next characters in the words leads from one to the other. */
  private static boolean precedes(int from, int to, int[] parent, Map<Integer, List<Integer>> members, int[] taxonOf,
      int[] offsets) {
    Set<Integer> visited = new HashSet<Integer>();
    List<Integer> stack = new ArrayList<Integer>(Collections.singletonList(from));
    while (!stack.isEmpty()) {
      int column = stack.remove(stack.size() - 1);
      for (int c : members.get(column)) {
        if (c + 1 == offsets[taxonOf[c] + 1])
          continue;
        int next = find(parent, c + 1);
        if (next == to)
          return true;
        if (visited.add(next))
          stack.add(next);
      }
    }
    return false;
  }
}
