/*
 * Contract for an inference routine on a graph, exposing iteration, a logZ estimate and edge
 * posteriors.
 */
package infer;

import nuts.math.Graph;

public interface InferenceAlgorithm<V> {
	
	public Graph<V> graph();
	
	/**
	 * do one iteration
	 */
	public void iterate();
	
	/**
	 * Estimate logZ
	 */
	public double logZ();
	
	public double edgePosterior(V u, V v, int sU, int sV);
	
}
