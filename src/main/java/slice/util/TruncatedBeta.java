package slice.util;

import java.util.Random;

/**
 * Beta(1, alpha0) restricted to [min, max], sampled by inverting the CDF
 * F(x) = 1 - (1 - x)^alpha0.
 */
public class TruncatedBeta {

	private final double alpha0;
	private final double min;
	private final double max;

	public TruncatedBeta(double alpha0, double min, double max) {
		this.alpha0 = alpha0;
		this.min = min;
		this.max = max;
	}

	public double sample(Random rand) {
		double sMin = Math.pow(1 - max, alpha0);
		double sMax = Math.pow(1 - min, alpha0);
		double s = sMin + rand.nextDouble()*(sMax - sMin);
		return Math.min(max, Math.max(min, 1 - Math.pow(s, 1/alpha0)));
	}
}
