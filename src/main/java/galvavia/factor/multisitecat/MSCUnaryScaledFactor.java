package galvavia.factor.multisitecat;

import galvavia.factor.UnaryFactor;

import java.util.List;

import nuts.math.MeasureZeroException;

/**
 * Factor over (category, character) pairs at each of several sites. The values are kept normalized
 * per site, over categories and characters together; logNorm() is the log of the product of the
 * removed normalizations.
 */
public final class MSCUnaryScaledFactor implements UnaryFactor {

	public final int nSites;
	public final int nCategories;
	public final int nCharacters;

	/** [site][category][character], each site summing to one */
	private final double[][][] values;
	private final double logNormalization;

	/**
	 * @param siteCategoryCharacter unnormalized values, normalized in place
	 */
	public static MSCUnaryScaledFactor buildFactor(double[][][] siteCategoryCharacter) {
		return new MSCUnaryScaledFactor(siteCategoryCharacter, 0.0);
	}

	private MSCUnaryScaledFactor(double[][][] values, double previousLogNorms) {
		this.nSites = values.length;
		this.nCategories = values[0].length;
		this.nCharacters = values[0][0].length;
		double logNorm = previousLogNorms;
		for (int site = 0; site < nSites; site++) {
			double norm = 0.0;
			for (int c = 0; c < nCategories; c++)
				for (int x = 0; x < nCharacters; x++)
					norm += values[site][c][x];
			if (!(norm > 0.0))
				throw new MeasureZeroException("The normalization of the factor graph is not positive.  Encountered intermediate normalization value of " + norm);
			for (int c = 0; c < nCategories; c++)
				for (int x = 0; x < nCharacters; x++)
					values[site][c][x] /= norm;
			logNorm += Math.log(norm);
		}
		this.values = values;
		this.logNormalization = logNorm;
	}

	/**
	 * The normalized value: for a posterior, the probability of (category, character) at the site.
	 */
	public double get(int site, int category, int character) {
		return values[site][category][character];
	}

	@Override
	public UnaryFactor multiply(List<UnaryFactor> otherFactors) {
		double[][][] result = new double[nSites][nCategories][nCharacters];
		double logNorms = logNormalization;
		for (int site = 0; site < nSites; site++)
			for (int c = 0; c < nCategories; c++)
				System.arraycopy(values[site][c], 0, result[site][c], 0, nCharacters);
		for (UnaryFactor other : otherFactors) {
			MSCUnaryScaledFactor f = (MSCUnaryScaledFactor) other;
			if (f.nSites != nSites || f.nCategories != nCategories || f.nCharacters != nCharacters)
				throw new RuntimeException();
			logNorms += f.logNormalization;
			for (int site = 0; site < nSites; site++)
				for (int c = 0; c < nCategories; c++)
					for (int x = 0; x < nCharacters; x++)
						result[site][c][x] *= f.values[site][c][x];
		}
		return new MSCUnaryScaledFactor(result, logNorms);
	}

	/**
	 * result[site][c][y] = sum_x binary[c][y][x] * this[site][c][x]
	 */
	MSCUnaryScaledFactor marginalize(double[][][] binary) {
		if (binary.length != nCategories || binary[0][0].length != nCharacters)
			throw new RuntimeException();
		int nDestStates = binary[0].length;
		double[][][] result = new double[nSites][nCategories][nDestStates];
		for (int site = 0; site < nSites; site++)
			for (int c = 0; c < nCategories; c++)
				for (int y = 0; y < nDestStates; y++) {
					double sum = 0.0;
					for (int x = 0; x < nCharacters; x++)
						sum += binary[c][y][x] * values[site][c][x];
					result[site][c][y] = sum;
				}
		return new MSCUnaryScaledFactor(result, logNormalization);
	}

	@Override
	public double logNorm() {
		return logNormalization;
	}
}
