/*
 * Computes moments on one subgraph by running sum-product over a SubFactorGraph built from the
 * input unaries. The algorithm from the latest moments call is kept, so getExtendedStatistics must
 * come after it.
 */
package galvavia.factor.multisites;

import galvavia.algo.FactorGraphInferenceAlgorithm;
import galvavia.algo.FactorGraphSumProduct;
import galvavia.factor.FactorGraph;
import galvavia.measurefacto.ExtendedExponentialFamily;

import java.util.Set;

import nuts.math.Graph;
import nuts.util.CollUtils;

public class SubGraphExponentialFamily<N> implements ExtendedExponentialFamily<MSUnaryMap<N>> {
	private final MSFactorGraph<N> baseFactorGraph;
	private final Graph<N> subgraph;
	private final Set<N> richNodesSet;
	private final Set<N> querySet;
	private final boolean useovercomplete;
	
	SubGraphExponentialFamily( 			 
			final MSFactorGraph<N> baseFactorGraph,final Graph<N> subgraph,			
			final Set<N> richNodesSet, final Set<N> querySet,
			final boolean overc ){
		this.querySet = querySet;
		this.useovercomplete = overc;
		this.baseFactorGraph = baseFactorGraph;
		this.subgraph = subgraph;
		// Rich nodes are cut down to those in the subgraph, because only those get moments.
		this.richNodesSet = CollUtils.inter(richNodesSet, subgraph.vertexSet());	
	}
	
	/**
	 * Set by each moments call; until then it is null.
	 */
	private FactorGraphInferenceAlgorithm<N> algorithm=null;
	
	@Override
	public MSUnaryMap<N> moments(final MSUnaryMap<N> input) {		
		if(!useovercomplete)
			input.setLastStatesToOne();

		final FactorGraph<N> auxiliaryFactorGraph = new SubFactorGraph<N>(baseFactorGraph,subgraph,input);		
		algorithm = new FactorGraphSumProduct<N>();
		algorithm.init(auxiliaryFactorGraph);		
		// The rich-node moments are read from the sum-product run that was just initialized.
		return MSUnaryMap.fromMoments(algorithm, richNodesSet, !useovercomplete);		
	}
	@Override
	public MSUnaryMap<N> getExtendedStatistics() {
		// Reuses the algorithm from the latest moments call to read moments for the query set,
		// with the flag fixed to false.
		return MSUnaryMap.fromMoments(algorithm, querySet, false);
	}
}
