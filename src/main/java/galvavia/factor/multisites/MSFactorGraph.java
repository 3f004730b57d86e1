/*
 * Wraps a SimpleFactorGraph so that callers supply raw arrays, which the builder turns into
 * factors: unary tables indexed [site][state] and transition tables. The first unary fixes the
 * site count for all later ones. Each addition checks that the state counts agree with the binary
 * factors touching the node. When a leaf still holds the identity unary, reading it installs an
 * all-ones table, sized from the fixed site count and from a neighbouring binary factor, so an
 * edge and at least one unary must exist before such a node is read.
 */
package galvavia.factor.multisites;

import galvavia.factor.BinaryFactor;
import galvavia.factor.FactorGraph;
import galvavia.factor.FactorUtils;
import galvavia.factor.IdentityFactor;
import galvavia.factor.SimpleFactorGraph;
import galvavia.factor.UnaryFactor;

import java.util.Iterator;

import nuts.math.Graph;
import nuts.math.MtxUtils;

public class MSFactorGraph<N> implements FactorGraph<N> {

	private static final int UNASSIGNED = -1;
	
	private final SimpleFactorGraph<N> simpleFG;
	private final MSFactorBuilder builder;
	private int nSites = UNASSIGNED;
	
	public MSFactorGraph(MSFactorBuilder builder) {
		this.simpleFG = new SimpleFactorGraph<N>();
		this.builder = builder;
	}
	
	public void addUnary(N node, double[][] site2state) {
		// The first unary sets the site count, and every later table needs the same number of
		// rows: after a 3x2 table, a 4-row table throws.
		if (nSites == UNASSIGNED)
			nSites = site2state.length;
		if (nSites != site2state.length)
			throw new RuntimeException();
		
		simpleFG.addUnary(node, builder.buildUnaryFactor(site2state));
		checkConsistent(node);
	}
	
	public void addBinary(N first, N second, double[][] first2second) {
		// The reverse direction uses the transposed table.
		addBinary(first,second,first2second,MtxUtils.transpose(first2second));
	}
	
	/**
	 * The two directions are registered with separately built factors, so a caller that already
	 * holds the transpose avoids recomputing it.
	 */
	public void addBinary(N first, N second, double[][] first2second, double[][] transpose) {
		simpleFG.addBinary(second, first, builder.buildHomogeneousBinaryFactor(first2second));
		simpleFG.addBinary(first, second, builder.buildHomogeneousBinaryFactor(transpose));
		
		// I don't believe this has to be done for both..
		checkConsistent(first);
		checkConsistent(second);
	}
	
	/**
	 * Replaces an identity unary with an all-ones table, so the scaled binary factor has a
	 * concrete scaled factor to marginalize against. This needs nSites fixed and a neighbouring
	 * binary factor to give the state count.
	 */
	public void ensureLeafNotIdentity(N node) {
		UnaryFactor current = simpleFG.getUnary(node);
		if (current == IdentityFactor.identity) {
			int nSites = nSites();
			int nStates = nStates(node);
			double[][] array = new double[nSites][nStates];
			for (int site=0; site<nSites; ++site) {
				for (int state=0; state<nStates; ++state) {
					array[site][state] = 1.0;
				}
			}
			addUnary(node, array);
		}
	}
	
	@Override
	public UnaryFactor getUnary(N node) {
		// Nodes with fewer than two neighbours count as leaves, so this read may add a unary as a
		// side effect.
		if (getTopology().nbrs(node).size() < 2) {
			ensureLeafNotIdentity(node);
		}
		return this.simpleFG.getUnary(node);
	}

	@Override
	public BinaryFactor getBinary(N source, N destination) {
		return this.simpleFG.getBinary(source, destination);
	}

	@Override
	public Graph<N> getTopology() {
		return this.simpleFG.getTopology();
	}

	public int nSites() {
		// This throws until the first unary has been added.
		if (nSites == UNASSIGNED)
			throw new RuntimeException();
		return nSites;
	}

	public int nStates(N first) {
		
		// A concrete unary gives the state count. Otherwise the first neighbour's binary factor
		// out of this node supplies its number of source states.
		MSUnaryFactor factor = simpleFG.getUnary(first) == IdentityFactor.identity ? null : (MSUnaryFactor) simpleFG.getUnary(first);
		if (factor != null)
			return factor.nStates();
		for (Iterator<N> iterator = getTopology().nbrs(first).iterator(); iterator.hasNext();) {
			N second = iterator.next();
			MSBinaryFactor first2second = (MSBinaryFactor) getBinary(first,second);
			return first2second.nFirstStates();
		}
		// This is reached only for a node that has an identity unary and no neighbours.
		throw new RuntimeException();
	}
	
	/**
	 * Nodes still holding the identity unary are skipped. Otherwise every edge, in either
	 * direction, must match the node's state count, and null binaries are ignored.
	 */
	private void checkConsistent(N first) {
		MSUnaryFactor factor = simpleFG.getUnary(first) == IdentityFactor.identity ? null : (MSUnaryFactor) simpleFG.getUnary(first);
		if (factor == null)
			return;
		int nStates = factor.nStates();
		for (N second : getTopology().nbrs(first)) {
			MSBinaryFactor first2second = (MSBinaryFactor) getBinary(first,second);
			if (first2second != null && first2second.nFirstStates() != nStates)
				throw new RuntimeException();
			
			MSBinaryFactor second2first = (MSBinaryFactor) getBinary(second,first);
			if (second2first != null && second2first.nSecondStates() != nStates)
				throw new RuntimeException();
		}
	}
	
	@Override
	public String toString() {
		return FactorUtils.factorGraphUnariesToString(this);
	}
	
}
