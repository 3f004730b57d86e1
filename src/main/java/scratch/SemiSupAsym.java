/*
 * Fits a two-class Gaussian mixture by EM, treating each training row's observed label as a noisy
 * view of a hidden class, then predicts hidden classes of test rows from features alone and logs
 * precision and recall against their labels. run normalizes the training file by its own minima
 * and ranges and the test file by the same map. em derives the class prior and label-noise rates
 * from two options and the training label rate, storing them in outer fields that Params reads;
 * each iteration re-estimates only per-class feature means and variances. Headers are read first,
 * since they set nFeatures, which sizes every feature array.
 */
package scratch;

import fig.basic.LogInfo;
import fig.basic.NumUtils;
import fig.basic.Option;
import fig.exec.Execution;
import fig.prob.Gaussian;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import nuts.io.IO;
import nuts.tui.Table;

/**
 * Negative and positive classes
 * Features are gaussian-distributed, with a transition from "true"/hidden classes to the observed class-type.
 * Observed class-types can be messed up.  Training has both types.  Test should hold out the "true" classes
 * for evaluation of accuracy.
 */
public class SemiSupAsym implements Runnable {

  /**
   * Set from the header of whichever Dataset was read last; Instance, Params and SuffStats take
   * their array lengths from it when constructed, so the test file needs as many feature columns
   * as the training file.
   */
  private int nFeatures;

  /**
   * Hidden class 0 is negative and 1 positive; pi and hidden2observedClassPr accept only these two
   * ids and throw on any other.
   */
  private final int nHiddenClasses = 2;
  /**
   * Variance given to every class and feature by the vague initialization, wide compared with
   * features normalized to the training range [0, 1].
   */
  private final int vagueSigmaSqr = 10;

  // Transition model between hidden classes and observed classes
  private double hiddenPos2obsPos = Double.NaN;
  /**
   * Probability that a hidden negative is observed as positive; like the other NaN fields it is
   * filled in by em before any posterior is computed.
   */
  private double hiddenNeg2obsPos = Double.NaN;

  // Prior probability of the positive hidden class
  private double piPos = Double.NaN;

  @Option(required = true) public String trainingDataFile;
  @Option(required = true) public String testDataFile;

  /**
   * Fixed seed, so the starting means drawn in initParams are the same on every run.
   */
  @Option(gloss = "Integer seed for random numbers")
  public Random rand = new Random(1);
  @Option public int emIterations = 10;

  // e.g., should be something like .01-.1
  @Option(gloss = "False positive in the data (labeled positive but are actually negative) ~.01-.1")
  public double falsePositive = .05;

  // should be .1-.3 ish
  @Option(gloss="Approximate fraction of unlabeled examplars that should actually be positive ~.1-.3")
  public double fractionUnlabeledThatShouldBePos = .2;

  /**
   * Non-static so that the feature array is sized from the outer nFeatures at construction time.
   */
  public class Instance {
    protected int observedClassId;
    protected double[] observedFeatures = new double[nFeatures];

    @Override
    public String toString() {
      return "[class=" + observedClassId + ",features=" + Arrays.toString(observedFeatures) + "]";
    }
  }

  private class Dataset {
    public final List<Instance> data = new ArrayList<Instance>();
    private int observedLabelIndex = -1;
    /**
     * Maps feature slot f to the column holding it, in header order.
     */
    private List<Integer> featureIndices = new ArrayList<Integer>();
    private final NormalizationMap normMap;

    /**
     * Reuses a map built elsewhere, so test rows are shifted and scaled by the training minima and
     * ranges rather than their own.
     */
    public Dataset(String dataFile, NormalizationMap nm) {
      readData(dataFile);
      normMap = nm;
      normalize(this.data, nm);
    }

    /**
     * Builds the normalization from this file's own rows; run uses this form for training.
     */
    public Dataset(String dataFile) {
      readData(dataFile);
      NormalizationMap nm = new NormalizationMap(this.data);
      normMap = nm;
      normalize(this.data, nm);
    }

    /**
     * Commas with any surrounding whitespace, so "1 , 2" splits into "1" and "2".
     */
    public static final String SPLIT_REGEX = "\\s*[,]\\s*";

    private void readData(String dataFile) {
      int lineNumber = 0;
      for (String line : IO.i(dataFile)) {
        // The first line is always taken as the header and must precede data rows, since it sets
        // nFeatures and the column indices they use.
        if (lineNumber == 0) {
          readHeaders(line);
        } else {
          if (!line.matches("^\\s*$"/*is empty*/)) {
            String[] fields = line.split(SPLIT_REGEX);
            Instance instance = new Instance();
            // A non-numeric cell throws NumberFormatException; if no multiconf header exists the
            // label index stays -1 and the label lookup throws.
            for (int f = 0; f < nFeatures; ++f) {
              instance.observedFeatures[f] = Double.parseDouble(fields[featureIndices.get(f)]);
            }
            instance.observedClassId = Integer.parseInt(fields[observedLabelIndex]);
            data.add(instance);
          }
        }
        lineNumber++;
      }
    }

    private void readHeaders(String line) {
      String[] fields = line.split(SPLIT_REGEX);
      for (int i = 0; i < fields.length; ++i) {
        String field = fields[i];
        // String.matches tests the whole field, so only exact names are excluded; every other
        // column becomes a feature.
        if (field.matches("unique_id")) {
          // UID
        } else if (field.matches("multiconf")) {
          observedLabelIndex = i;
        } else if (field.matches("ubchi1")) {
          // not used as a feature
        } else {
          featureIndices.add(i);
        }
      }
      // Overwrites the shared count that every array sized afterwards relies on.
      nFeatures = featureIndices.size();
    }
  }

  /**
   * Applies (x - min) * scale per feature; training values land in [0, 1], e.g. min 2 and max 6
   * send 5 to 0.75, while test values outside the training range fall below 0 or above 1.
   */
  private static void normalize(List<Instance> instances, NormalizationMap nm) {
    for (Instance instance : instances) {
      for (int feat = 0; feat < nm.nFeatures; ++feat) {
        instance.observedFeatures[feat] = (instance.observedFeatures[feat] - nm.min[feat]) * nm.scale[feat];
      }
    }
  }

  /**
   * Normalize features to have min 0
   */
  private static class NormalizationMap {

    private final double[] min, scale;
    private final int nFeatures;

    /**
     * Needs at least one instance, since the feature count comes from the first one.
     */
    public NormalizationMap(List<Instance> instances) {
      this.nFeatures = instances.get(0).observedFeatures.length;
      double[] max = new double[nFeatures];
      min = new double[nFeatures];
      for (int feat = 0; feat < nFeatures; ++feat) {
        max[feat] = Double.NEGATIVE_INFINITY;
        min[feat] = Double.POSITIVE_INFINITY;
      }
      for (Instance instance : instances) {
        for (int feat = 0; feat < nFeatures; ++feat) {
          if (instance.observedFeatures[feat] > max[feat]) {
            max[feat] = instance.observedFeatures[feat];
          }
          if (instance.observedFeatures[feat] < min[feat]) {
            min[feat] = instance.observedFeatures[feat];
          }
        }
      }

      this.scale = new double[nFeatures];
      for (int feat = 0; feat < nFeatures; ++feat) {
        // Reciprocal of the range, so normalize can multiply instead of divide.
        scale[feat] = 1d / (max[feat] - min[feat]);
      }
    }
  }

  /**
   * Converts the false positive rate and the fraction of unlabeled instances that should be positive
   * into the joint distribution of hidden (h) and observed (o) classes, from which the prior and
   * the hidden-to-observed transitions are derived.
   */
  private class TransitionParametrizationConverter {
    private double fractionLabeled;
    /**
     * Joint probabilities, e.g. h1o0 is hidden class 1 with observed class 0; the four cells sum
     * to one.
     */
    private double h1o1, h1o0, h0o1, h0o0;

    /**
     * Must run before any getter, since the joint cells stay zero until computeJoint.
     */
    private void compute(List<? extends Instance> instances) {
      double nLab = 0;
      for (Instance instance : instances) {
        if (instance.observedClassId == 1) nLab++;
      }
      fractionLabeled = nLab / instances.size();
      LogInfo.logs("Fraction labeled: " + fractionLabeled);
      computeJoint();
    }

    /**
     * Rows observed as 1 are split by falsePositive and the rest by
     * fractionUnlabeledThatShouldBePos. With fractionLabeled 0.3 and the defaults 0.05 and 0.2:
     * h1o1 0.285, h1o0 0.14, h0o1 0.015, h0o0 0.56.
     */
    private void computeJoint() {
      double q1 = falsePositive;
      double q2 = fractionUnlabeledThatShouldBePos;
      h1o1 = (1 - q1) * fractionLabeled;
      h1o0 = q2 * (1 - fractionLabeled);
      h0o1 = q1 * fractionLabeled;
      h0o0 = (1 - q2) * (1 - fractionLabeled);
    }

    /**
     * Marginal probability of hidden class 1; the example gives 0.285 + 0.14 = 0.425.
     */
    public double getPiPos() {
      return h1o1 + h1o0;
    }

    /**
     * Probability of observing 1 given hidden 1; in the example 0.285 / 0.425 ≈ 0.671.
     */
    public double getHiddenPos2obsPos() {
      return h1o1 / getPiPos();
    }

    /**
     * Probability of observing 1 given hidden 0; in the example 0.015 / 0.575 ≈ 0.026.
     */
    public double getHiddenNeg2obsPos() {
      return h0o1 / (1 - getPiPos());
    }

    @Override public String toString() {
      return "PiPos: " + getPiPos() + "\nHiddenPos2obsPos: " + getHiddenPos2obsPos() + "\nHiddenNeg2obsPos: " + getHiddenNeg2obsPos();
    }
  }

  /**
   * Means are drawn uniformly from [0, 1), matching the normalized training range; variances are
   * the fixed vague value or drawn from [0.5, 0.7).
   */
  private Params initParams(Random rand, boolean isVague) {
    Params result = new Params();
    for (int hc = 0; hc < nHiddenClasses; ++hc) {
      for (int feat = 0; feat < nFeatures; ++feat) {
        result.mu[hc][feat] = rand.nextDouble();
        result.sigmaSqr[hc][feat] = isVague ? vagueSigmaSqr : .5 + rand.nextDouble() / 5d;
      }
    }
    return result;
  }

  private class Params {
    private double[][] mu = new double[nHiddenClasses][nFeatures];
    private double[][] sigmaSqr = new double[nHiddenClasses][nFeatures];

    @Override
    public String toString() {
      return new Table(
          new Table.Populator() {
            @Override
            public void populate() {
              for (int hc = 0; hc < nHiddenClasses; ++hc) {
                set(hc, 0, "Class " + hc);
                for (int feat = 0; feat < nFeatures; ++feat) {
                  set(hc, feat + 1, "N(" + mu[hc][feat] + "," + sigmaSqr[hc][feat] + ")");
                }
              }
            }
          }).toString();
    }

    /**
     * @return prob of hidden class
     */
    private double pi(int hiddenId) {
      if (hiddenId == 0) return 1 - piPos;
      if (hiddenId == 1) return piPos;
      throw new RuntimeException();
    }

    /**
     * Reads the outer rates set by em; the two entries for each hidden class sum to one.
     */
    private double hidden2observedClassPr(int hiddenId, int obsId) {
      if (hiddenId == 0) {
        if (obsId == 0) return 1 - hiddenNeg2obsPos;
        if (obsId == 1) return hiddenNeg2obsPos;
      } else if (hiddenId == 1) {
        if (obsId == 0) return 1 - hiddenPos2obsPos;
        if (obsId == 1) return hiddenPos2obsPos;
      }
      throw new RuntimeException();
    }

    /**
     * Treats features as independent given the class, multiplying one Gaussian density per
     * feature.
     */
    public double likelihood(int hc, double[] observedFeatures) {
      double product = 1d;
      for (int feat = 0; feat < nFeatures; ++feat) {
        product *= Math.exp(Gaussian.logProb(mu[hc][feat], sigmaSqr[hc][feat], observedFeatures[feat]));
      }
      return product;
    }
  }

  /**
   * Per hidden class, sums over one pass of posterior weight, weight times feature, and weight
   * times squared feature.
   */
  private class SuffStats {
    private double[] hiddenClassSoftCounts = new double[nHiddenClasses];
    private double[][] featureSoftCounts = new double[nHiddenClasses][nFeatures];
    private double[][] featureSoftSqrCounts = new double[nHiddenClasses][nFeatures];
  }

  /**
   * The strict comparison keeps the first index on ties; if no entry exceeds negative infinity,
   * e.g. all NaN, it returns -1.
   */
  private int argmax(double[] x) {
    double max = Double.NEGATIVE_INFINITY;
    int argmax = -1;
    for (int i = 0; i < x.length; i++) {
      if (max < x[i]) {
        argmax = i;
        max = x[i];
      }
    }
    return argmax;
  }

  /**
   * Weighted mean, and variance as E[x^2] minus mean squared; weights 1 and 1 on values 0 and 2
   * give mean 1 and variance 2 - 1 = 1. The prior and label rates are left as em set them.
   */
  private Params m(SuffStats suffStats) {
    Params result = new Params();
    for (int hc = 0; hc < nHiddenClasses; ++hc) {
      // Checked only when assertions are enabled; a zero count would make both divisions by zero.
      assert suffStats.hiddenClassSoftCounts[hc] > 0;
      for (int feat = 0; feat < nFeatures; ++feat) {
        result.mu[hc][feat] = suffStats.featureSoftCounts[hc][feat] / suffStats.hiddenClassSoftCounts[hc];
        result.sigmaSqr[hc][feat] =
            (suffStats.featureSoftSqrCounts[hc][feat] / suffStats.hiddenClassSoftCounts[hc]) - result.mu[hc][feat] * result.mu[hc][feat];
      }
    }
    return result;
  }

  /**
   * Updates suffstats given instance
   */
  private void e(Params params, Instance instance, SuffStats suffStats) {
    // Training passes the observed label, so each posterior weighs in the label-noise rates.
    double[] posteriorHiddenClassPrs = posteriorHiddenClassPrs(params, instance, true);
    for (int hc = 0; hc < nHiddenClasses; ++hc) {
      suffStats.hiddenClassSoftCounts[hc] += posteriorHiddenClassPrs[hc];
      for (int feat = 0; feat < nFeatures; ++feat) {
        suffStats.featureSoftCounts[hc][feat] += posteriorHiddenClassPrs[hc] * instance.observedFeatures[feat];
        suffStats.featureSoftSqrCounts[hc][feat] +=
            posteriorHiddenClassPrs[hc] * instance.observedFeatures[feat] * instance.observedFeatures[feat];
      }
    }
  }

  /**
   * The label-noise fields must be stored before the loop, since the E step reads them through
   * Params; with emIterations 0 the vague starting parameters are returned.
   */
  public Params em(List<? extends Instance> instances) {
    TransitionParametrizationConverter converter = new TransitionParametrizationConverter();
    converter.compute(instances);
    LogInfo.logs(converter);
    piPos = converter.getPiPos();
    hiddenNeg2obsPos = converter.getHiddenNeg2obsPos();
    hiddenPos2obsPos = converter.getHiddenPos2obsPos();
    Params params = initParams(rand, true);

    LogInfo.track("Computing MLE with EM", true);
    for (int i = 0; i < emIterations; ++i) {
      // Fresh statistics each iteration, so only the current pass's posteriors feed the M step.
      SuffStats suffStats = new SuffStats();
      for (Instance instance : instances) {
        e(params, instance, suffStats);
      }
      params = m(suffStats);
      LogInfo.logs("Params after iteration " + i + "\n" + params.toString());
    }
    LogInfo.end_track();
    return params;
  }

  /**
   * return order = 0 -> negative, 1 -> positive
   */
  private double[] posteriorHiddenClassPrs(Params params, Instance instance, boolean useObsClassId) {
    double[] result = new double[nHiddenClasses];
    for (int hc = 0; hc < nHiddenClasses; ++hc) {
      double product = 1d;
      product *= params.pi(hc);
      if (useObsClassId) product *= params.hidden2observedClassPr(hc, instance.observedClassId);
      product *= params.likelihood(hc, instance.observedFeatures);
      result[hc] = product;
    }
    NumUtils.normalize(result);
    return result;
  }

  @Override
  public void run() {
    Dataset train = new Dataset(trainingDataFile);
    // Sharing the training normalization keeps test features on the scale of the fitted means.
    Dataset test = new Dataset(testDataFile, train.normMap);
    Params mle = em(train.data);
    evaluateHeldout(test.data, mle);
  }

  /**
   * Predictions ignore the label, which then serves as ground truth. Precision is hits over
   * predicted positives, recall hits over labeled positives: 10 predicted, 8 labeled and 6 both
   * give 0.6 and 0.75; a zero denominator yields NaN.
   */
  private void evaluateHeldout(List<Instance> instances, Params mle) {
    double matches = 0;
    double truePositives = 0;
    double predictedPositives = 0;
    LogInfo.track("Evaluating precision and recall", true);
    for (Instance instance : instances) {
      double[] posteriorHiddenClassPrs = posteriorHiddenClassPrs(mle, instance, false);
      int prediction = argmax(posteriorHiddenClassPrs);
      if (prediction == 1) predictedPositives++;
      // Counts rows labeled positive, whatever the prediction.
      if (instance.observedClassId == 1) truePositives++;
      if (prediction == instance.observedClassId && prediction == 1) matches++;
      LogInfo.logs("Truth: " + instance.observedClassId +
                   ", Pred: " + prediction +
                   ", Pred dist: " + Arrays.toString(posteriorHiddenClassPrs) +
                   ", Features: " + Arrays.toString(instance.observedFeatures));
    }
    LogInfo.end_track();
    LogInfo.logs("Precision: " + matches / predictedPositives);
    LogInfo.logs("Recall: " + matches / truePositives);
  }

  public static void main(String[] args) {
    Execution.run(args, new SemiSupAsym());
  }
}
