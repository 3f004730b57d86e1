/*
 * Computes, for one tree edge, each rate category's joint weights of parent and child states,
 * summed over sites. For each site it multiplies the parent-side message product, the edge factor
 * and the child-side product for every category and state pair. It divides those products by their
 * sum and adds them to the result.
 */
package galvavia.factor.multisitecat;

import galvavia.algo.FactorGraphSumProduct;

import goblin.Taxon;

public class MSCUtils {

	/**
	 * Posterior pairwise marginals of the edge, summed over sites:
	 * result[category][parentState][childState].
	 */
	public static double[][][] pairwiseExpectations(FactorGraphSumProduct<Taxon> fgsp, Taxon parent, Taxon child) {
		MSCUnaryScaledFactor up = (MSCUnaryScaledFactor) fgsp.distinctIncomingProduct(parent, child);
		MSCUnaryScaledFactor down = (MSCUnaryScaledFactor) fgsp.distinctIncomingProduct(child, parent);
		// the factor of messages going from parent to child: [category][child state][parent state]
		double[][][] edge = ((MSCBinaryScaledFactor) fgsp.getFactorGraph().getBinary(parent, child)).values;
		int nCategories = up.nCategories, nParent = up.nCharacters, nChild = down.nCharacters;
		double[][][] result = new double[nCategories][nParent][nChild];
		// Scratch buffer reused across sites; every cell is overwritten before it is read, so it
		// needs no reset.
		double[][][] site = new double[nCategories][nParent][nChild];
		for (int s = 0; s < up.nSites; s++) {
			double norm = 0.0;
			for (int c = 0; c < nCategories; c++)
				for (int x = 0; x < nParent; x++)
					for (int y = 0; y < nChild; y++) {
						// The edge factor is indexed child state before parent state, hence
						// edge[c][y][x] and not [c][x][y].
						site[c][x][y] = up.get(s, c, x) * edge[c][y][x] * down.get(s, c, y);
						norm += site[c][x][y];
					}
			for (int c = 0; c < nCategories; c++)
				for (int x = 0; x < nParent; x++)
					for (int y = 0; y < nChild; y++)
						result[c][x][y] += site[c][x][y] / norm;
		}
		return result;
	}
}
