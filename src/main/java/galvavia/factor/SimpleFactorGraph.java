/*
 * Factor graph backed by hash maps, with a mutable graph for topology. Unaries are combined by
 * multiplication when added again. Binaries are keyed by ordered endpoint pair, and each such pair
 * may be added only once. A node that was added but has no factor yet reads back as the identity
 * factor.
 */
package galvavia.factor;

import fig.basic.Pair;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nuts.math.Graph;
import nuts.math.MutableGraph;

public class SimpleFactorGraph<N> implements FactorGraph<N>{

	private Map<N, UnaryFactor> unaries = new HashMap<>();
	private Map<Pair<N,N>, BinaryFactor> binaries = new HashMap<>();
	private MutableGraph<N> graph = new MutableGraph<>();
	@Override
	public UnaryFactor getUnary(N n){
		UnaryFactor result = unaries.get(n);
		// A missing entry is treated as the identity only for known vertices; asking for a node
		// never added throws.
		if( result == null ){
			// Maybe it means there is not applied factor yet.
			// in that case we need to return an identity, but only when correctly added
			if( !graph.vertexSet().contains(n)){
				throw new RuntimeException();
			}
			result = IdentityFactor.identity;
		}
		return result;
	}
	@Override
	public BinaryFactor getBinary( N src, N dest){
		// Returns null when no factor was added under this exact ordered pair; the reverse pair is
		// a different key.
		return binaries.get( Pair.makePair(src, dest));
	}
	
	/**
	 * If an unary already exist, we update it
	 * @param n
	 * @param f
	 */
	public void addUnary( N n, UnaryFactor f  ){
		UnaryFactor current = unaries.get(n);
		// The first unary for a node also registers it as a vertex, which is what makes getUnary
		// accept it later.
		if (current == null ){
			current = f; 
			graph.addVertex(n);
		}else{
			// A later unary is multiplied into the existing one rather than replacing it.
			current = current.multiply( Collections.singletonList(f) );
		}
		unaries.put(n, current);
	}
	
	public void addBinary(N firstEndPt, N secondEndPt, BinaryFactor b ){
		Pair<N, N> key = Pair.makePair( firstEndPt, secondEndPt);
		// A duplicate ordered pair throws, so a factor cannot be silently overwritten.
		if( binaries.containsKey( key)){
			throw new RuntimeException();
		}
		graph.addEdge(firstEndPt, secondEndPt );
		binaries.put( key, b );
	}
	@Override
	public Graph<N> getTopology(){
		return graph;
	}
	
	@Override
	public String toString(){
		return graph.toString();
	}
	
	
}
