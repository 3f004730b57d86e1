/*
 * Estimates the permanent of a 0/1 matrix, and from it per-cell matching marginals, by random
 * recursive expansion along the first row. permanent() samples a column and recurses on the
 * minor() left after deleting row 0 and that column; moments() divides each cell's minor estimate
 * by the whole-matrix estimate.
 */
package facto;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import nuts.tui.Table;

import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;

/**
 * Permanent of a matrix.
 */
public class Rasmussen {
	/**
	 * NOT in log space.
	 */
	public static double permanent(final double[][] mtx, Random rand,
			int nTrials) {
		// An empty matrix has permanent 1, which ends the recursion; only row-0 entries exactly
		// equal to 1 count as choices, so other weights are ignored.
		int size = mtx.length;

		if (size == 0)
			return 1;

		List<Integer> indices = new ArrayList<Integer>();
		for (int i = 0; i < size; ++i)
			if (mtx[0][i] == 1)
				indices.add(i);

		// no perfect matchings!
		if (indices.size() == 0)
			return 0;

		final DescriptiveStatistics stats = new DescriptiveStatistics();
		// Each sample scales a minor estimate by the number of choices k, since a uniform pick has
		// probability 1/k. Deeper levels use half the trials, at least 1, so 16 trials become 8,
		// 4, 2, 1, 1 going down.
		int rec = Math.max(1, nTrials / 2);
		for (int i = 0; i < nTrials; ++i) {
			// each column has a uniform probability to be chosen
			int randomIndex = indices.get(rand.nextInt(indices.size()));

			// multiply that uniform probability by the remainder, to get
			// unbiased estimator
			stats.addValue(indices.size()
					* permanent(minor(mtx, 0, randomIndex), rand, rec));
		}

		return stats.getMean();
	}

	/**
	 * 
	 * @param mtx
	 * @param rand
	 * @param nTrials
	 * @return normalized marginals
	 */
	public static double[][] moments(final double[][] mtx, Random rand,
			int nTrials) {
		// Every cell gets its own independent random estimate, so rows need not sum exactly to 1.
		final double[][] result = new double[mtx.length][mtx.length];
		final double norm = permanent(mtx, rand, nTrials);
		for (int i = 0; i < result.length; ++i)
			for (int j = 0; j < result.length; ++j)
				result[i][j] = moment(mtx, norm, i, j, rand, nTrials);
		return result;
	}

	public static double moment(final double[][] mtx, double normalization,
			int row, int col, Random rand, int nTrials) {
		if (mtx[row][col] == 0)
			return 0;
		return permanent(minor(mtx, row, col), rand, nTrials) / normalization;
	}

	/**
	 * @param rowToRemove
	 *            0-based
	 * @param colToRemove
	 *            0-based
	 */
	public static double[][] minor(final double[][] mtx, int rowToRemove,
			int colToRemove) {
		// Requires a non-empty rectangular matrix; the result is one smaller in each dimension.
		final int rowDim = mtx.length;
		final int colDim = mtx[0].length;

		final double[][] result = new double[rowDim - 1][colDim - 1];
		int newRow = 0;
		for (int i = 0; i < rowDim; ++i) {
			if (i == rowToRemove) continue;
			int newCol = 0;

			for (int j = 0; j < colDim; ++j) {
				if (j == colToRemove) continue;

				result[newRow][newCol] = mtx[i][j];
				newCol++;
			}
			newRow++;
		}
		return result;
	}

	public static void main(String[] args) {
		double[][] mtx = new double[][] { { 1, 2, 3 }, { 4, 5, 6 },
				{ 7, 8, 9 }, { 10, 11, 12 } };
		System.out.println(Table.toString(mtx));
		System.out.println(Table.toString(minor(mtx, 1, 1)));
	}
}
