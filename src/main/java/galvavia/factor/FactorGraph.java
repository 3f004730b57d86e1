/*
 * Abstracts a graph whose nodes carry unary factors and whose edges carry binary factors, so that
 * inference code can walk the topology and read factors without depending on how they are stored.
 */
package galvavia.factor;

import nuts.math.Graph;

/**
 * For many Graphical model algorithm the notion of node or edge is important.
 * A factor graph is a special case of this, with nodes being random variables and edges being potential
 * functions (usually binary)
 * 
 * Though we could also specialize the RandomVariable notion, keep it abstracted from it.
 * 
 * We want it for graph potentials anyway and it is more general.
 * 
 *
 */
public interface FactorGraph<N>{

	/**
	 * Returns the unary factor attached to the node.
	 */
	public UnaryFactor getUnary(N n);
	public Graph<N> getTopology();
	public BinaryFactor getBinary(N src, N dest);
	
}
