/*
 * Declares the encoding-independent operations on feature vectors: the dimension, the
 * regularization factor per feature index, the sparse vector of a labeled instance, and conversion
 * between weight arrays and Counters.
 */
package nuts.maxent;

import nuts.util.Counter;

/**
 * Common interface of the feature vector encodings;
 * contains stuff that is independent of encoding details.
 *
 */
public interface FeatureVectorsInterface<I,L> {
	public int dim();

	public double getRegularizationFactor(int featureIdx);
	
	/**
	 * Gets a sparse feature vector representation of a training instance        
	 * or a test instance and (possibly unknown) label.
	 */
	public SparseVector getFeatureVector(LabeledInstance<I, L> instance, boolean usePerspective);
	
	public double[] createInitialWeight();

	public Counter namedCounter(double[] theta);

	public double[] createInitialWeight(Counter namedTheta);
}
