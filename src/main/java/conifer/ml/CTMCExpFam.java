/*
 * Extraction fills a counter of features for each state and for each ordered pair of states, and
 * registers every feature in one shared index. Weight vectors are read through that index, so all
 * extraction must run before nFeatures() is used to size weights or to fit. LearnedReversibleModel
 * turns weights into a stationary distribution and a rate matrix. fitReversibleModel scores
 * weights against ExpectedStatistics with a penalized log-likelihood and its gradient, minimizes
 * the negated score with L-BFGS, and wraps the optimum in a model.
 */
package conifer.ml;

import java.util.Collection;

import conifer.ml.extractors.IdentityExtractor;
import fig.basic.NumUtils;
import fig.basic.UnorderedPair;
import nuts.maxent.DifferentiableFunction;
import nuts.maxent.LBFGSMinimizer;
import nuts.util.Counter;
import nuts.util.Indexer;

/**
 * Reversible CTMCs as an exponential family: pi_i is proportional to exp(w.phi(i)), the exchange rate of
 * i and j is exp(w.psi({i,j})), and the rate from i to j is that exchange rate times pi_j.
 */
public class CTMCExpFam<T> {
  public Indexer<T> stateIndexer;
  private final Indexer<Object> featureIndexer = new Indexer<Object>();
  private final Counter<Object>[] univariate;
  /**
   * bivariate[i][j] and bivariate[j][i] get identical counters, so the exchange term is symmetric;
   * the diagonal counters stay empty.
   */
  private final Counter<Object>[][] bivariate;

  @SuppressWarnings("unchecked")
  public CTMCExpFam(Indexer<T> stateIndexer) {
    this.stateIndexer = stateIndexer;
    int n = stateIndexer.size();
    univariate = new Counter[n];
    bivariate = new Counter[n][n];
    for (int i = 0; i < n; i++) {
      univariate[i] = new Counter<Object>();
      for (int j = 0; j < n; j++) {
        bivariate[i][j] = new Counter<Object>();
      }
    }
  }

  @SuppressWarnings("rawtypes")
  public void extractUnivariateFeatures(Collection extractors) {
    for (Object extractor : extractors) {
      for (int i = 0; i < univariate.length; i++) {
        // Each element must be an IdentityExtractor, or this cast throws ClassCastException.
        add(univariate[i], ((IdentityExtractor) extractor).extract(stateIndexer.i2o(i)));
      }
    }
  }

  @SuppressWarnings("rawtypes")
  public void extractReversibleBivariateFeatures(Collection extractors) {
    for (Object extractor : extractors) {
      for (int i = 0; i < bivariate.length; i++) {
        // Starting at i + 1 extracts each unordered pair once, then stores it under both orders.
        for (int j = i + 1; j < bivariate.length; j++) {
          Counter<Object> features = ((IdentityExtractor) extractor).extract(
              new UnorderedPair<T, T>(stateIndexer.i2o(i), stateIndexer.i2o(j)));
          add(bivariate[i][j], features);
          add(bivariate[j][i], features);
        }
      }
    }
  }

  private void add(Counter<Object> target, Counter<Object> features) {
    for (Object feature : features) {
      // New features get the next index here; weight arrays sized by nFeatures() before a later
      // extraction have no slot for them.
      featureIndexer.addToIndex(feature);
      // Counts accumulate, so a feature produced by two extractors is counted twice.
      target.incrementCount(feature, features.getCount(feature));
    }
  }

  public int nFeatures() {
    return featureIndexer.size();
  }

  private double dot(double[] w, Counter<Object> features) {
    double result = 0.0;
    for (Object feature : features) {
      result += w[featureIndexer.o2i(feature)] * features.getCount(feature);
    }
    return result;
  }

  public LearnedReversibleModel reversibleModelWithParameters(double[] w) {
    return new LearnedReversibleModel(w);
  }

  /**
   * Maximizes the expected complete log-likelihood of the statistics minus an L2 penalty; the weights
   * start at initialWeights (zeros when null).
   */
  public LearnedReversibleModel fitReversibleModel(final OptimizationOptions options, final ExpectedStatistics<T> stats,
      double[] initialWeights) {
    final int p = nFeatures();
    DifferentiableFunction objective = new DifferentiableFunction() {
      public int dimension() {
        return p;
      }

      public double valueAt(double[] w) {
        LearnedReversibleModel model = new LearnedReversibleModel(w);
        double[][] q = model.getRateMatrix();
        int n = q.length;
        double result = 0.0;
        for (int i = 0; i < n; i++) {
          // Complete-data log-likelihood: initial counts times log pi, plus holding time times
          // q_ii (minus the exit rate). For example, a state held 2.0 with exit rate 0.5 adds
          // -1.0.
          result += stats.initialCounts[i] * Math.log(model.pi[i]) + stats.holdingTimes[i] * q[i][i];
          for (int j = 0; j < n; j++) {
            // Zero counts add nothing, and skipping them avoids 0 times log 0 (NaN) when a rate is
            // zero.
            if (i != j && stats.transitionCounts[i][j] != 0.0) {
              result += stats.transitionCounts[i][j] * Math.log(q[i][j]);
            }
          }
        }
        for (int k = 0; k < p; k++) {
          result -= options.regularizationStrength * w[k] * w[k] / 2.0;
        }
        // Negated because the L-BFGS minimizer minimizes.
        return -result;
      }

      public double[] derivativeAt(double[] w) {
        LearnedReversibleModel model = new LearnedReversibleModel(w);
        double[][] q = model.getRateMatrix();
        int n = q.length;
        // meanPhi is the expectation of phi under pi, the gradient of the log normalizer of pi.
        double[] meanPhi = new double[p];
        for (int i = 0; i < n; i++) {
          addTo(meanPhi, univariate[i], model.pi[i]);
        }
        double[] gradient = new double[p];
        for (int i = 0; i < n; i++) {
          // Gradient of log pi_i is phi(i) minus meanPhi.
          addTo(gradient, univariate[i], stats.initialCounts[i]);
          for (int k = 0; k < p; k++) {
            gradient[k] -= stats.initialCounts[i] * meanPhi[k];
          }
          for (int j = 0; j < n; j++) {
            if (i == j) {
              continue;
            }
            // d log q_ij = psi(ij) + phi(j) - E[phi]
            double factor = stats.transitionCounts[i][j] - stats.holdingTimes[i] * q[i][j];
            addTo(gradient, bivariate[i][j], factor);
            addTo(gradient, univariate[j], factor);
            for (int k = 0; k < p; k++) {
              gradient[k] -= factor * meanPhi[k];
            }
          }
        }
        for (int k = 0; k < p; k++) {
          // The penalty gradient lambda w is subtracted, then the sign is flipped to match the
          // negated value.
          gradient[k] = -(gradient[k] - options.regularizationStrength * w[k]);
        }
        return gradient;
      }
    };
    // Null gives all zeros: a uniform pi and exchange rates of 1.
    double[] start = initialWeights == null ? new double[p] : initialWeights;
    return new LearnedReversibleModel(new LBFGSMinimizer().minimize(objective, start, options.tolerance));
  }

  private void addTo(double[] vector, Counter<Object> features, double scale) {
    for (Object feature : features) {
      vector[featureIndexer.o2i(feature)] += scale * features.getCount(feature);
    }
  }

  public class LearnedReversibleModel {
    public final double[] weights;
    public final double[] pi;
    private final double[][] rateMatrix;

    private LearnedReversibleModel(double[] weights) {
      this.weights = weights;
      int n = stateIndexer.size();
      pi = new double[n];
      for (int i = 0; i < n; i++) {
        pi[i] = dot(weights, univariate[i]);
      }
      // Exponentiates and normalizes in place; all potentials 0 over 4 states give pi 0.25 each.
      NumUtils.expNormalize(pi);
      rateMatrix = new double[n][n];
      for (int i = 0; i < n; i++) {
        for (int j = 0; j < n; j++) {
          if (i != j) {
            // Example: exchange weight 0 and pi_j 0.25 give rate 1 times 0.25 = 0.25.
            rateMatrix[i][j] = Math.exp(dot(weights, bivariate[i][j])) * pi[j];
            // The diagonal collects the negative row sum, so each row sums to zero.
            rateMatrix[i][i] -= rateMatrix[i][j];
          }
        }
      }
    }

    public double[][] getRateMatrix() {
      // Returns the internal array itself; changes by callers alter this model.
      return rateMatrix;
    }
  }
}
