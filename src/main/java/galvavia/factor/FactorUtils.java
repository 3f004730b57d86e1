/*
 * Helpers for building factor graphs and for passing messages over them. They convert a graphical
 * model's node and edge potentials into a multi-site factor graph, and they list the neighbouring
 * edge keys or messages of a node or directed edge. Before a binary factor is applied, they also
 * multiply unary factors together: the identity factor is dropped first because it cannot be a
 * multiplication receiver, and lists are collapsed to the size the binary factor accepts. Several
 * helpers change the lists passed to them.
 */
package galvavia.factor;

import galvavia.factor.multisites.MSFactorGraph;
import galvavia.factor.multisites.MSScaledFactorBuilder;

import fig.basic.Pair;
import fig.basic.UnorderedPair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuts.math.GMFct;
import nuts.math.Graphs;
import nuts.util.CollUtils;

/**
 * This class is not particularly abstract, but my factor utilities.
 * Probably not reusable as is.
 * 
 *
 */
public class FactorUtils {

	
	
	public static <N> MSFactorGraph<N> newFactorGraph(){
		return new MSFactorGraph<N>( new MSScaledFactorBuilder());
	}
	
	/**
	 * Every row points at the same factor array, so a write through one site's row shows up in all
	 * nSites rows.
	 */
	public static double[][] simpleUnary(double[] factor, int nSites){
	  	double[][] result = new double[nSites][];
	  	for( int i =0; i < nSites; i++){
	  		result[i] = factor;
	  	}
	  	return result;
	}
	/**
	 * We apply associative property to delay the apply of ``binaryFactor''
	 * @param forks
	 * @param binaryFactor
	 */
	public static void multiplyIfNeeded( List<UnaryFactor> forks, BinaryFactor binaryFactor ){
		// The identity factor contributes nothing, and it throws if asked to multiply, so it is
		// removed before the count is compared with the limit.
		forks.removeAll( Collections.singleton( IdentityFactor.identity));
		int maxNFactors = binaryFactor.maxNumberOfFactorsSupported();
		int initialSize = forks.size();
		if( initialSize > maxNFactors  ){
			// Only sets the initial capacity; for example, 5 forks with a limit of 3 gives 3.
			int newSize = initialSize - maxNFactors+ 1;
			// We leave room to apply the binary factor
			List<UnaryFactor> toMultiply = new ArrayList<>( newSize);
			// The size check below needs forks to end with exactly maxNFactors entries once the
			// product is appended. So maxNFactors-1 factors must stay in forks, and the rest go
			// into toMultiply to be folded into one product.
			CollUtils.transfer( forks, maxNFactors-1, toMultiply);
			UnaryFactor  product = multiply( toMultiply );
			forks.add( product);
			// Guards the invariant that the caller can now hand forks to marginalize without
			// exceeding the binary factor's limit.
			if( forks.size() != maxNFactors ) throw new RuntimeException();
		}
	}
	
	
	public static UnaryFactor multiply( List<UnaryFactor> forks  ){
		return multiply( IdentityFactor.identity, forks );
	}
	/**
	 * We use that function as there is no convention to remove factor, pop factor
	 * from lists, at least that I am aware of
	 * @param f first factor in multiplication
	 * @param forks the rest of the factor in multiplication
	 */
	public static UnaryFactor multiply( UnaryFactor f , List<UnaryFactor> forks  ){
		// This removes the identity from the caller's list as a side effect. It prevents an
		// identity from ever becoming the receiver, since its multiply throws.
		forks.removeAll( Collections.singleton(IdentityFactor.identity));
		if( f != IdentityFactor.identity){
			return f.multiply(forks);
		}else{
			// This is a bit weird to do this in factor utils. 
			if( forks.size() == 0 ) return IdentityFactor.identity;
			// With no usable first factor, the last remaining factor becomes the receiver and is
			// popped so it is not multiplied by itself; a single-element list therefore yields
			// that factor multiplied by an empty list.
			UnaryFactor last = forks.get( forks.size()-1 );
			forks.remove( forks.size()-1);
			return last.multiply(forks);
		}
	}

	
	/**
	 * we remove the incoming edge from the list
	 * @param f
	 * @param e
	 */
	public static <N> List<Pair<N,N>> distinctOutgoing( FactorGraph<N> f, Pair<N,N> e){
		// For edge (a,b), this lists the outgoing keys (b,c) for every neighbour c of b except a;
		// with a null map the keys themselves are returned.
		return neighbors( f, e.getSecond(), e.getFirst(), false , null);
	}
	
	public static <N> String factorGraphUnariesToString(FactorGraph<N> fg ){
		StringBuilder result = new StringBuilder();
		for( N node : fg.getTopology().vertexSet() ){
			result.append( "Node: " +node + "\nFactor\n" + fg.getUnary(node) + "\n\n");
		}
		return result.toString();
	}
	
	/**
	 * we remove the outgoing edge from the list
	 * and we remove the incoming neighbor
	 * @param f
	 * @param e
	 */
	public static <N,K> List<K> distinctIncoming( FactorGraph<N> f, Pair<N,N> e, Map<Pair<N,N>,K> edgeMap ){
		// For edge (a,b), this looks up the values stored under incoming keys (c,a) for every
		// neighbour c of a except b.
		return neighbors( f, e.getFirst(), e.getSecond(), true, edgeMap);
	}
	
	/**
	 * all incoming message to node
	 * @param f
	 * @param node
	 * @param edgeMap
	 */
	public static <N,K> List<K> allIncoming( FactorGraph<N> f, N node, Map<Pair<N,N>,K> edgeMap){
		// Passing null as the excluded node means no neighbour is skipped, so every (c,node) entry
		// is returned.
		return neighbors( f, node, null, true, edgeMap);
	}
	
	
	/**
	 * messages structure is HashMap<Pair<N,N>, ---> we do not care
	 * @param f
	 * @param n
	 * @param e
	 * @param incoming , direction of edge incoming or outgoing of node;
	 * @param <K> the type of the returned list e.g a message
	 * @return list of messages corresponding to edges, for some component of the combinatorial dual problem
	 */
	private static <N,K> List neighbors( FactorGraph<N> f, N n, N e, boolean incoming, Map edgeMap ){
		List< K > result = new ArrayList< K>();
		for( N neighbor : f.getTopology().nbrs(n)){
			if( !neighbor.equals(e)){
				// The key is oriented toward n when incoming and away from n otherwise. With a map
				// given, a missing entry throws rather than silently shortening the list, so every
				// such directed edge must already have a value.
				Pair<N,N> key = Pair.makePair(  incoming ? neighbor : n   , incoming ? n : neighbor);
				if( edgeMap == null ){
					result.add( (K) key);
				}else{
					K item =  (K) edgeMap.get( key );
					if( item == null ) throw new RuntimeException();
					result.add(item);
				}
			}
		}
		return result;
	}
	
	
	
	/**
	 * For each node potential we add a unary factor, and for each
	 * pair-wise potential/edge in the mrf we add 1 pair-wise factor
	 * to the factor graph.
	 * 
	 * @param <N>
	 * @param gm
	 * @param factorGraph
	 */
	public static <N> void gm2FactorGraph( GMFct<N> gm, MSFactorGraph<N> factorGraph ){
		gmNodePotentials2FactorGraph(gm, factorGraph);
		gmEdgePotentials2FactorGraph( gm, factorGraph);
	}
	/**
	 * addres all nodes of the graphical model.
	 * @param <N>
	 * @param gm
	 * @param factorGraph
	 */
	public static <N> void gmNodePotentials2FactorGraph( GMFct<N> gm, MSFactorGraph<N> factorGraph ){
		// Node potentials are converted with a single site.
		_gmNodePotentials2FactorGraph(gm, factorGraph, 1, gm.graph().vertexSet() );
	}
	
	public static <N> void gmEdgePotentials2FactorGraph( GMFct<N> gm, MSFactorGraph<N> factorGraph ){
		for( UnorderedPair<N,N> undirectedEdge : Graphs.edgeSet( gm.graph() ) ){
			N n1 = undirectedEdge.getFirst();
			N n2 = undirectedEdge.getSecond();
			int nStates1 = gm.nStates(n1);
			int nStates2 = gm.nStates( n2 );
			// Rows are indexed by the first endpoint's states and columns by the second's, and the
			// factor is added under that orientation. Each undirected edge is visited once.
			double[][] array = new double[ nStates1 ][ nStates2 ];
			for( int s1 =0; s1 < nStates1; s1++ ){
				for( int s2 =0; s2  < nStates2; s2++ ){
					array[s1][s2] = gm.get(  n1, n2, s1, s2 );
				}
			}
			factorGraph.addBinary( n1, n2 , array);
		}
	}
	public static <N> void _gmNodePotentials2FactorGraph( GMFct<N> gm, MSFactorGraph<N> factorGraph, int nSites, Set<N> subset){
		for( N node : subset ){
			int nStates = gm.nStates( node );
			// Each of the nSites rows holds a copy of the same node potential values.
			double[][] array = new double[nSites][ gm.nStates(node) ];
			for( int n =0; n< nSites; n++){
				for( int s =0; s < nStates ; s++ ){
					array[n][s] = gm.get( node, s);
				}
			}
			factorGraph.addUnary( node, array );
		}
	}
	
}
