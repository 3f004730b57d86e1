/*
 * Presents part of a multi-site factor graph limited to a subgraph's nodes and edges. Unaries come
 * from a supplied map when it has an entry, and otherwise come from the base graph.
 */
package galvavia.factor.multisites;

import galvavia.factor.BinaryFactor;
import galvavia.factor.FactorGraph;
import galvavia.factor.FactorUtils;
import galvavia.factor.UnaryFactor;

import nuts.math.Graph;

public class SubFactorGraph<N> implements FactorGraph<N>{

	private final MSFactorGraph<N> baseGraph;
	private final Graph<N> subgraph;
	private final MSUnaryMap<N> unaries;
	
	public SubFactorGraph(final MSFactorGraph<N> baseGraph, final Graph<N> subgraph,
			final MSUnaryMap<N> unaries){
		this.baseGraph = baseGraph;
		this.subgraph = subgraph;
		this.unaries = unaries;
	}	
	
	@Override
	public UnaryFactor getUnary(final N node) {
		// Asking about a node outside the subgraph throws.
		if(!subgraph.vertexSet().contains(node))
			throw new RuntimeException();
		
		final double[][] values = unaries.getUnaryArray(node);
		if (values!=null){
			return MSUnaryScaledFactor.buildFactor(values);
		}else{
			// A node with fewer than two neighbours in the subgraph is a leaf here, so the base
			// graph is asked to make its unary not the identity before returning it.
			if(subgraph.nbrs(node).size()<2)
				baseGraph.ensureLeafNotIdentity(node);
			return baseGraph.getUnary(node);
		}
	}

	@Override
	public BinaryFactor getBinary(final N source, final N destination) {
		// Binary factors are served only for edges that exist in the subgraph.
		if(!subgraph.hasEdge(source, destination))
			throw new RuntimeException();
		return baseGraph.getBinary(source,destination);
	}

	@Override
	public Graph<N> getTopology() {
		return subgraph;
	}
	
	@Override
	public String toString(){
		return FactorUtils.factorGraphUnariesToString(this);
	}	
}
