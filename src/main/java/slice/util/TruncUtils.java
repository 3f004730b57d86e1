package slice.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.math3.distribution.BetaDistribution;
import org.apache.commons.math3.random.RandomGeneratorFactory;

/**
 * Sampling for the truncated stick-breaking representation.
 */
public class TruncUtils {

	public static double sampleBeta(Random rand, double a, double b) {
		return new BetaDistribution(RandomGeneratorFactory.createRandomGenerator(rand), a, b).sample();
	}

	/**
	 * Posterior break proportions of a DP truncated to counts.length sticks:
	 * v_l ~ Beta(1 + n_l, alpha + sum_{j > l} n_j), and the last v is 1 so that
	 * the weights sum to one.
	 */
	public static List<Double> sampleTruncatedWeights(Random rand, double alpha, int[] counts) {
		List<Double> result = new ArrayList<Double>();
		double summedCount = 0.0;
		for (int n : counts) {
			summedCount += n;
		}
		for (int l = 0; l < counts.length - 1; l++) {
			summedCount -= counts[l];
			result.add(sampleBeta(rand, 1 + counts[l], alpha + summedCount));
		}
		result.add(1.0);
		return result;
	}
}
