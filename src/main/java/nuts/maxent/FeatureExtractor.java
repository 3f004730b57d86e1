/*
 * Declares serializable feature extraction: a Counter of feature values for each input, plus a
 * regularization factor for each feature.
 */
package nuts.maxent;

import java.io.Serializable;

import nuts.util.Counter;

/**
 * Inputs known in training as (Instance,Label) pairs.
 * We require extractFeatures() to operate both over training and test instances: it is
 * a function of the input, not the label.
 */
public interface FeatureExtractor<I,F> extends Serializable {
	public Counter<F> extractFeatures(I input);
	
	public double regularizationFactor(F feature);
}
