/*
 * After init() takes a factor graph, moment() returns a node's unary result and logZ() the log
 * normalizer; one instance may be re-initialized.
 */
package galvavia.algo;

import galvavia.factor.FactorGraph;
import galvavia.factor.UnaryFactor;

/**
 * For computing moments and Z on factor graphs.
 * 
 * Note: these objects are meant to be *reusable*, so this is slighly
 * different from typical interfaces.
 */
public interface FactorGraphInferenceAlgorithm<N> {
  void init(FactorGraph<N> factorGraph);
  
  UnaryFactor moment(N node);
  
  double logZ();
}
