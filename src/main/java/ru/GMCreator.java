/*
 * Times exact tree inference over alignment columns. For each cognate in a serialized set, it
 * builds the full induced multiple alignment from the cognate's derivation tree and turns that
 * tree into a graph. It then runs tree sum-product on a model whose potentials are all 1, with one
 * variable per tree node and one state per distinct symbol in the column. Only the elapsed
 * milliseconds spent computing log Z are summed and printed, so the result measures inference cost
 * and not any likelihood.
 */
package ru;

import goblin.CognateId;
import goblin.CognateSet;
import goblin.DerivationTree;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ma.MultiAlignment;

import nuts.math.GMFct;
import nuts.math.Graph;
import nuts.math.HashGraph;
import nuts.math.TreeSumProd;
import nuts.util.Arbre;

public class GMCreator {

	public static void main(String[] args) throws IOException,
			ClassNotFoundException {
		int N = 10;
		String path = "data/large-austro.CognateSet";
		CognateSet cs = CognateSet.restoreCognateSet(path);
		long time = 0;
		int i = 0;
		for (CognateId id : cs.getCognateIds()) {
			Arbre<DerivationTree.DerivationNode> tree = cs.getTree(id);
			MultiAlignment msa = MultiAlignment.fullInducedMultiAlignment(tree);
			time += time(msa, tree);
			i++;
			if (i % 10 == 0) {
				System.out.println("[" + i + "/" + cs.getCognateIds().size()
						+ "]");
			}
		}
		System.out.println("time:" + time);
	}

	/**
	 * Returns the total milliseconds spent in logZ across the columns of one alignment; the graph
	 * is built once and shared by every column's potential.
	 */
	private static long time(MultiAlignment msa, Arbre<DerivationTree.DerivationNode> tree) {
		long result = 0;
		MultiAlignment.LinearizedAlignmentMatrix lam = msa.createAlignmentMatrix();
		Arbre stringTree = Arbre.arbreToArbreOfStrings(tree);
		final Graph g = new HashGraph<Object>(Arbre.arbre2Tree(stringTree));
		Map<Object, Map<Character, Integer>> encoding = new HashMap<Object, Map<Character, Integer>>();
		for (int i = 0; i < lam.nCols(); i++) {
			Set<Character> chars = new HashSet<Character>();
			for (int row = 0; row < lam.nRows(); row++) {
				// Gap cells are counted as '-' so a gap contributes one extra state. For example,
				// a column holding 'a', 'b' and '.' gives chars {a, b, -} and N = 3.
				if (lam.charAt(row, i) != '.') {
					chars.add(lam.charAt(row, i));
				} else {
					chars.add('-');
				}
			}
			// A column with a single distinct symbol is skipped, so it adds no time.
			if (chars.size() != 1) {
				final int N = chars.size();
				GMFct pot = new GMFct() {
					public double get(Object n1, Object n2, int s1, int s2) {
						return 1;
					}

					public double get(Object n, int s) {
						return 1;
					}

					public Graph graph() {
						return g;
					}

					public int nStates(Object node) {
						return N;
					}
				};
				long time = System.currentTimeMillis();
				// The log Z value itself is discarded; only the clock difference, at millisecond
				// resolution, enters the result.
				double logZ = new TreeSumProd(pot).logZ();
				result += System.currentTimeMillis() - time;
			}
		}
		return result;
	}
}
