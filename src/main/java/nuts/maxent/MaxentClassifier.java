/*
 * Trains and applies a conditional log-linear classifier. Training turns each weighted datum into
 * three things: the sparse feature vectors of every label in its input's support, the position of
 * the observed label, and the datum's count. It then minimizes an objective over these lists with
 * L-BFGS, starting from all-zero weights. Prediction rebuilds the vectors for an input's support
 * using the trained indexer and weights, then normalizes their scores in log space, so training
 * and prediction share vector and logProbs.
 */
package nuts.maxent;

import fig.basic.Option;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import nuts.util.Counter;
import nuts.util.Indexer;
import nuts.util.MathUtils;

/**
 * Conditional log-linear model: P(label | input) is proportional to exp(w . f(label, input)) over
 * the labels in the base measure's support of the input. Learned by maximizing the weighted
 * conditional log-likelihood with a Gaussian prior on the weights.
 */
public class MaxentClassifier<I, L, F> {

	private final BaseMeasures<I, L> baseMeasures;
	private final FeatureExtractor<LabeledInstance<I, L>, F> featureExtractor;
	private final Indexer<F> featureIndexer;
	private final double[] weights;

	private MaxentClassifier(BaseMeasures<I, L> baseMeasures,
			FeatureExtractor<LabeledInstance<I, L>, F> featureExtractor, Indexer<F> featureIndexer, double[] weights) {
		this.baseMeasures = baseMeasures;
		this.featureExtractor = featureExtractor;
		this.featureIndexer = featureIndexer;
		this.weights = weights;
	}

	public static <I, L, F> MaxentClassifier<I, L, F> learnMaxentClassifier(BaseMeasures<I, L> baseMeasures,
			Counter<LabeledInstance<I, L>> weightedData, FeatureExtractor<LabeledInstance<I, L>, F> featureExtractor) {
		// A fresh options object, so only its defaults apply here: sigmaSquared 1.0 and tolerance
		// 1e-6.
		MaxentOptions<Object> options = new MaxentOptions<Object>();
		Indexer<F> indexer = new Indexer<F>();
		// for each datum: the feature vectors of every label of its support, and the observed label's position
		final List<SparseVector[]> vectors = new ArrayList<SparseVector[]>();
		final List<Integer> observed = new ArrayList<Integer>();
		final List<Double> counts = new ArrayList<Double>();
		for (LabeledInstance<I, L> datum : weightedData) {
			SortedSet<L> support = baseMeasures.support(datum.getInput());
			SparseVector[] current = new SparseVector[support.size()];
			// observedPosition stays -1 unless the datum's label turns up in the support.
			int position = 0, observedPosition = -1;
			for (L label : support) {
				if (label.equals(datum.getLabel())) {
					observedPosition = position;
				}
				Counter<F> features = featureExtractor.extractFeatures(new LabeledInstance<I, L>(label, datum.getInput()));
				for (F feature : features) {
					// Every feature is indexed before vector() is called, so no training feature
					// is dropped from the vector.
					indexer.addToIndex(feature);
				}
				current[position++] = vector(features, indexer);
			}
			if (observedPosition == -1) {
				throw new RuntimeException("Label outside the support: " + datum);
			}
			vectors.add(current);
			observed.add(observedPosition);
			counts.add(weightedData.getCount(datum));
		}
		// Each weight's prior precision is its feature's regularization factor divided by
		// sigmaSquared. A factor of 2 with sigmaSquared 1 gives precision 2, so the penalty is w².
		final double[] precisions = new double[indexer.size()];
		for (int i = 0; i < precisions.length; i++) {
			precisions[i] = featureExtractor.regularizationFactor(indexer.i2o(i)) / options.sigmaSquared;
		}
		DifferentiableFunction objective = new DifferentiableFunction() {
			@Override
			public int dimension() {
				return precisions.length;
			}

			@Override
			public double valueAt(double[] w) {
				return valueAndGradient(w, null);
			}

			@Override
			public double[] derivativeAt(double[] w) {
				// Starts from zeros because valueAndGradient adds into the array rather than
				// assigning to it.
				double[] gradient = new double[precisions.length];
				valueAndGradient(w, gradient);
				return gradient;
			}

			/**
			 * Negative weighted conditional log-likelihood plus the prior; adds the gradient into
			 * gradient unless it is null.
			 */
			private double valueAndGradient(double[] w, double[] gradient) {
				double result = 0;
				for (int i = 0; i < w.length; i++) {
					// Gaussian prior term 0.5·precision·w², whose derivative is precision·w.
					result += 0.5 * precisions[i] * w[i] * w[i];
					if (gradient != null) {
						gradient[i] += precisions[i] * w[i];
					}
				}
				for (int d = 0; d < vectors.size(); d++) {
					SparseVector[] current = vectors.get(d);
					double[] logProbs = logProbs(current, w);
					result -= counts.get(d) * logProbs[observed.get(d)];
					if (gradient != null) {
						// The gradient of −log p(observed) is minus the observed features plus the
						// model's expected features, both times the count. Example with two labels
						// at equal scores: each label gets probability 0.5, so a feature found
						// only on the observed label moves by −count + 0.5·count.
						current[observed.get(d)].addTo(gradient, -counts.get(d));
						for (int y = 0; y < current.length; y++) {
							current[y].addTo(gradient, counts.get(d) * Math.exp(logProbs[y]));
						}
					}
				}
				return result;
			}
		};
		// With zero weights, every label in a support starts at probability 1/|support|. Each
		// valueAt or derivativeAt call passes over all the data.
		double[] weights = new LBFGSMinimizer().minimize(objective, new double[precisions.length], options.tolerance);
		return new MaxentClassifier<I, L, F>(baseMeasures, featureExtractor, indexer, weights);
	}

	private static <F> SparseVector vector(Counter<F> features, Indexer<F> indexer) {
		List<Integer> indices = new ArrayList<Integer>();
		List<Double> values = new ArrayList<Double>();
		for (F feature : features) {
			// Features the indexer has never seen are dropped, so at prediction time features
			// absent from training add nothing to a score.
			if (indexer.containsObject(feature)) {
				indices.add(indexer.o2i(feature));
				values.add(features.getCount(feature));
			}
		}
		int[] indexArray = new int[indices.size()];
		double[] valueArray = new double[values.size()];
		for (int i = 0; i < indexArray.length; i++) {
			indexArray[i] = indices.get(i);
			valueArray[i] = values.get(i);
		}
		return new SparseVector(indexArray, valueArray);
	}

	private static double[] logProbs(SparseVector[] vectors, double[] w) {
		double[] result = new double[vectors.length];
		for (int y = 0; y < vectors.length; y++) {
			result[y] = vectors[y].dotProduct(w);
		}
		// Subtracting the log-sum normalizes the scores: [0, ln 3] gives logNorm ln 4, so the
		// probabilities are 1/4 and 3/4.
		double logNorm = MathUtils.logSum(result);
		for (int y = 0; y < result.length; y++) {
			result[y] -= logNorm;
		}
		return result;
	}

	/**
	 * The labels of the input's support, in the order of logProb.
	 */
	public SortedSet<L> getLabels(I input) {
		return baseMeasures.support(input);
	}

	public double[] logProb(I input) {
		SortedSet<L> support = baseMeasures.support(input);
		SparseVector[] vectors = new SparseVector[support.size()];
		int position = 0;
		// Iterates the sorted support, so position y here matches the y-th label of getLabels.
		for (L label : support) {
			vectors[position++] = vector(featureExtractor.extractFeatures(new LabeledInstance<I, L>(label, input)),
					featureIndexer);
		}
		return logProbs(vectors, weights);
	}

	public double[] rawWeights() {
		// Returns the array itself, indexed in the feature indexer's order, so writes to it change
		// later predictions.
		return weights;
	}

	public static class MaxentOptions<X> {
		@Option(gloss = "Variance of the Gaussian prior on each weight")
		public double sigmaSquared = 1.0;
		@Option(gloss = "Relative improvement below which the optimizer stops")
		public double tolerance = 1e-6;
	}
}
