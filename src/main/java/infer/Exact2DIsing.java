/*
 * Computes the exact log partition function of an L by L grid model by treating each row as one
 * node of a chain. Each node state encodes all L site states of its row, and TreeSumProd runs
 * sum-product over the chain. Within-row pairs are scored as node potentials and between-row pairs
 * as edge potentials, all taken from pot. The work is done once in the constructor.
 */
package infer;

import nuts.math.GMFct;
import nuts.math.Graph;
import nuts.math.Graphs;
import nuts.math.TreeSumProd;
import nuts.util.Tree;

public final class Exact2DIsing {

	private final int L;
	private final double[][] pot;
	
	private final Pot2DIsing isingPot = new Pot2DIsing();
	private final TreeSumProd<Integer> tsp;
	
	// decodes a row state index into the states of its L sites
	private int[] convert(int i) {
		return Graphs.Grid.int2coord(i, L, vStateSize());
	}

	public Exact2DIsing(int L, double[][] pot) {
		this.L = L;
		this.pot = pot;
		this.tsp = compute();
	}
	
	public static void main(String[] args) {
		double[][] pot = new double[][]{new double[]{1.,1.},new double[]{1.,1.}};
		new Exact2DIsing(2, pot);
	}
	
	public double logZ() {
		return tsp.logZ();
	}

	public int vStateSize() {
		return pot.length;
	}

	public Graph<Integer> graph() {
		return tsp.moments().graph();
	}

	private TreeSumProd<Integer> compute() {
		return new TreeSumProd<>(isingPot);
	}
	
	private static Tree<Integer> chainTree(int L) {
		Tree<Integer> result = new Tree<>(0);
		Tree<Integer> current = result;
		for (int l=0; l<L-1; ++l) {
			Tree<Integer> newTree = new Tree<>(current.getLabel()+1);
			current.getChildren().add(newTree);
			current=newTree;
		}
		return result;
	}

	// each chain node stands for a whole row of L sites
	private final class Pot2DIsing implements GMFct<Integer> {

		/**
		 * Multiplies pot over sites in the same column of two adjacent rows. For example, rows
		 * [0,1] and [1,1] give pot[0][1]*pot[1][1].
		 */
		private double interactions(int[] coords1, int[] coords2) {
			double result=1.;
			for (int i=0; i<coords1.length; ++i)
				result *= pot[coords1[i]][coords2[i]];
			return result;
		}
		
		/**
		 * Multiplies pot over neighbouring sites within one row, giving L-1 factors.
		 */
		private double singleton(int[] coords) {
			double result=1.;
			for (int i=0; i<coords.length-1; ++i)
				result *= pot[coords[i]][coords[i+1]];
			return result;
		}
		
		
		@Override
		public int nStates(Integer node) {
			// Every row takes vStateSize to the power L states, e.g. 4 for L=2 with two site
			// states, so cost grows exponentially with L.
			return (int)Math.pow(vStateSize(), L);
		}

		@Override
		public double get(Integer n1, Integer n2, int s1, int s2) {
			return interactions(convert(s1), convert(s2));
		}

		@Override
		public double get(Integer n, int s) {
			return singleton(convert(s));
		}

		@Override
		public Graph<Integer> graph() {
			return Graphs.chainGraph(L);
		}
		
	}
	
}
