/*
 * Trains a maxent classifier to predict a word from earlier tokens and reports test perplexity in
 * bits. Training and test files are whitespace-split line by line into labeled instances, which
 * are counted and passed with NGramFE features to the learner. run uses guessAllWords, where every
 * position of a line, plus a final END position, becomes an instance whose input is the n
 * preceding tokens padded with BEG. After training, it compares weights at two hashed slots per
 * feature, then scores each test instance and samples one word per instance to build text.
 * guessLastWord instead uses only the last token of each line as the label.
 */
package hashing;

import fig.basic.LogInfo;
import fig.basic.Option;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import nuts.io.IO;
import nuts.math.Sampling;
import nuts.maxent.FeatureExtractor;
import nuts.maxent.HomogeneousBaseMeasures;
import nuts.maxent.LabeledInstance;
import nuts.maxent.MaxentClassifier;
import nuts.maxent.MaxentClassifierTest;
import nuts.util.Counter;
import nuts.util.MathUtils;

/**
 * Maxent word prediction from the preceding tokens.
 */

public class DataInput implements Runnable{

  /**
   * BEG pads contexts near the start of a line; END is the label for the position after the last
   * token.
   */
  public static final String BEG = "BEG";
  public static final String END = "END";

  @Option(required = true)
  public String trainingFile;

  @Option(required = true)
  public String testFile;

  /**
   * Context width: each instance in guessAllWords has exactly n input tokens.
   */
  @Option(required = true)
  public int n;

  public static void main(String[] args) {
    IO.run(args, new DataInput());
  }

  /**
   * guess the last word
   */
  private void guessLastWord() {
    LogInfo.logs("Begin DataInput");
  
    // Gets one entry per training instance, duplicates included, and becomes the label set of the
    // base measure.
    List<String> labels = new ArrayList<String>(); // all tokens:

    // training data
    LogInfo.logs("Generate training data");
    List<LabeledInstance<List<String>, String>> trainingList = new ArrayList<LabeledInstance<List<String>, String>>();
    for (String line : IO.i(trainingFile)) {
      String[] tokens = line.split("\\s+");
      // The last token is the label; a one-token line yields an empty input list.
      String label = tokens[tokens.length - 1];
      trainingList.add(new LabeledInstance<List<String>, String>(label, formInput(tokens)));
      labels.add(label);
    }
    LogInfo.logs("Update training Counter");
    Counter<LabeledInstance<List<String>, String>> training = new Counter<LabeledInstance<List<String>, String>>();
    for (LabeledInstance<List<String>, String> labeledInstance : trainingList)      training.incrementCount(labeledInstance, 1);

    // learn model
    HomogeneousBaseMeasures<List<String>, String> fbm = new HomogeneousBaseMeasures<List<String>, String>(labels);
    FeatureExtractor<LabeledInstance<List<String>, String>, String> featureExtractor = new MaxentClassifierTest.NGramFE();
    MaxentClassifier<List<String>, String, String> maxent = MaxentClassifier
        .learnMaxentClassifier(fbm, training, featureExtractor);
    // test data
    // for test, we only need input
    LogInfo.logs("Extract test data");
    List<LabeledInstance<List<String>, String>> testList = new ArrayList<LabeledInstance<List<String>, String>>();
    for (String line : IO.i(testFile)) {
      String[] tokens = line.split("\\s+");
      String label = tokens[tokens.length - 1];
      testList.add(new LabeledInstance<List<String>, String>(label, formInput(tokens)));
    }

    // estimate the perplexity
    // no smoothing

    double sum = 0;
    for (LabeledInstance<List<String>, String> testInstance : testList) {
      System.out.println(maxent.getLabels(testInstance.getInput()));
      System.out.println(Arrays.toString(MathUtils.exp(maxent.logProb(testInstance.getInput()))));
      String trueLabel = testInstance.getLabel();
      double[] probs = MathUtils.exp(maxent.logProb(testInstance.getInput()));
      // Indexing assumes getLabels iterates in the same order as the entries of logProb, so
      // orderedLabels[i] names probs[i].
      String[] orderedLabels = new String[probs.length];
      maxent.getLabels(testInstance.getInput()).toArray(orderedLabels);
      double prob = 0;
      double max = 0;
      int k =0;
      // One pass finds both the probability of the true label, matched ignoring case, and the
      // index k of the most probable label.
      for (int i = 0; i < probs.length; i++) {
        if (orderedLabels[i].equalsIgnoreCase(trueLabel)) {
          prob = probs[i];
        }
        if (probs[i] > max) {
          max = probs[i];
          k = i;
        }
      }

      // An instance whose true label gets probability 0 is skipped, so log(0) never enters the
      // sum.
      if (prob == 0) {
        continue;
      }
      // Each term is the log2 probability weighted by the instance's count in the training
      // counter, not the test counter.
      sum += training.getCount(testInstance)
          * (Math.log(prob) / Math.log(2));
      LogInfo.logs(orderedLabels[k]);
    }
    // Perplexity is 2^(-sum/total); for example, a sum of -20 over a total of 10 gives 2^2 = 4.
    LogInfo.logs("Perplexity: " + Math.pow(2, -sum / training.totalCount()));

  }

  /**
   * guess every word from the n tokens before it
   */
  private void guessAllWords() {
    LogInfo.logs("Begin DataInput");

    List<String> labels = new ArrayList<String>(); // all tokens:

    // training data
    LogInfo.logs("Parse training data");
    List<LabeledInstance<List<String>, String>> trainingList = new ArrayList<LabeledInstance<List<String>, String>>();
    Counter<LabeledInstance<List<String>, String>> training = new Counter<LabeledInstance<List<String>, String>>();
    for (String line : IO.i(trainingFile)) {
      String[] tokens = line.split("\\s+");
      // deal with tokens
      for (int i = 0; i < tokens.length + 1; i++) {
        // The instance label is trimmed, but the untrimmed label is what goes into labels.
        String label = (i == tokens.length) ? END : tokens[i];
        LabeledInstance<List<String>, String> labeledInstance = new LabeledInstance<List<String>, String>(
            label.trim(), prevTokens(tokens, n, i));
        trainingList.add(labeledInstance);
        labels.add(label);
        training.incrementCount(labeledInstance, 1);
      }
    }
    LogInfo.logs("Number of training data: " + trainingList.size());
    LogInfo.logs("Number of training total counts: "
        + training.totalCount());

    // learn model
    HomogeneousBaseMeasures<List<String>, String> fbm = new HomogeneousBaseMeasures<List<String>, String>(
        labels);
    // The same extractor is used again below to recompute each training instance's features for
    // the weight comparison.
    FeatureExtractor<LabeledInstance<List<String>, String>, String> featureExtractor = new MaxentClassifierTest.NGramFE();
    MaxentClassifier<List<String>, String, String> maxent = MaxentClassifier
        .learnMaxentClassifier(fbm, training, featureExtractor);

    // get weights
    // estimate the collision numbers

    double[] weights = maxent.rawWeights();
    // Counts features whose two hashed slots hold equal weights; the second counter counts the
    // subset where both weights are zero.
    int sameWeightCounter = 0;
    int sameZeroWeightCounter = 0;
    // we need to figure out how many conflicts occurs here
    int m = weights.length;
    for (LabeledInstance<List<String>, String> labeledInstance : trainingList) {
      Counter<String> features = featureExtractor
          .extractFeatures(labeledInstance);
      for (String feature : features) {
        String feature1 = feature + "_h1";
        String feature2 = "h2_" + feature;

        // Two variants of each feature string are hashed into slots modulo the weight count m; for
        // example, a hash of -7 with m=5 gives 7 % 5 = 2.
        int key1 = Math.abs(feature1.hashCode()) % m;
        int key2 = Math.abs(feature2.hashCode()) % m;

        if (weights[key1] == weights[key2]) {
          sameWeightCounter++;
          if (weights[key1] == 0.0)
            sameZeroWeightCounter++;
        }
      }
    }
    LogInfo.logs("Same weights: " + sameWeightCounter);
    LogInfo.logs("Same weights that are zero: " + sameZeroWeightCounter);

    // test data
    // for test, we only need input
    LogInfo.logs("Extract test data");
    List<LabeledInstance<List<String>, String>> testList = new ArrayList<LabeledInstance<List<String>, String>>();
    Counter<LabeledInstance<List<String>, String>> testing = new Counter<LabeledInstance<List<String>, String>>();
    for (String line : IO.i(testFile)) {
      String[] tokens = line.split("\\s+");
      // deal with tokens
      for (int i = 0; i < tokens.length + 1; i++) {
        String label = (i == tokens.length) ? END : tokens[i].trim();
        LabeledInstance<List<String>, String> labeledInstance = new LabeledInstance<List<String>, String>(
            label, prevTokens(tokens, n, i));
        testList.add(labeledInstance);
        testing.incrementCount(labeledInstance, 1);
      }
    }

    // estimate the perplexity
    // no smoothing

    double sum = 0;
    // The generator has no seed, so the sampled text differs between runs.
    Random rand = new Random();
    String sentences = "";
    String word = "";

    for (LabeledInstance<List<String>, String> testInstance : testList) {
      String trueLabel = testInstance.getLabel();
      double[] probs = MathUtils.exp(maxent.logProb(testInstance
          .getInput()));
      String[] orderedLabels = new String[probs.length];
      maxent.getLabels(testInstance.getInput()).toArray(orderedLabels);
      double prob = 0;
      int k = 0;
      for (int i = 0; i < probs.length; i++) {
        if (orderedLabels[i].equalsIgnoreCase(trueLabel)) {
          prob = probs[i];
        }
      }

      // Every instance is included here; a true label with probability 0 adds negative infinity,
      // making the perplexity infinite.
      sum += Math.log(prob) / Math.log(2);

      List<Double> probList = new ArrayList<Double>();
      for (int i = 0; i < probs.length; i++) {
        Double db = new Double(probs[i]);
        probList.add(db);
      }
      // A word is drawn from the model's distribution whatever the true label is; END ends a line
      // of the generated text.
      int sample = Sampling.sample(rand, probList);
      word = orderedLabels[sample];
      sentences += word + " ";
      if (word.equalsIgnoreCase(END)) {
        sentences += "\n";
      }
    }
    // Unlike guessLastWord, the denominator is the total test count.
    LogInfo.logs("Perplexity: " + Math.pow(2, -sum / testing.totalCount()));
    LogInfo.logs("Sentence: ");
    LogInfo.logs(sentences);

  }

  /**
   * all strings but the last form the input, the last string forms the label
   */
  private List<String> formInput(String[] tokens) {
    List<String> input = new ArrayList<String>();
    // Every token except the last forms the input.
    for (int i = 0; i < tokens.length - 1; i++) {
      input.add(tokens[i]);
    }
    return input;
  }

  private List<String> prevTokens(String[] tokens, int n, int i) {
    List<String> prevs = new ArrayList<String>();
    // When i < n, n-i BEG tokens come first, then the i real tokens; otherwise the last n tokens
    // before i are used. For example, n=3 and i=1 gives [BEG,BEG,tokens[0]].
    for (int j = 0; j < n - i; j++) {
      prevs.add(BEG);
    }
    for (int j = Math.max(0, i - n); j < i; j++) {
      prevs.add(tokens[j].trim());
    }

    // The size check throws on any context that is not exactly n tokens long.
    if (prevs.size() != n) {
      throw new RuntimeException();
    }
    return prevs;
  }

  @Override
  public void run() {
    guessAllWords();
  }

}
