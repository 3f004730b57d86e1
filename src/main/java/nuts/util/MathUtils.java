/*
 * Numeric helpers on double arrays: tolerance checks, sums and normalizations, log-space sums, a
 * Poisson mass, binary entropy, a power-iteration stationary distribution and a seeded bootstrap
 * interval. close feeds checkClose and isProb, and frobeniusInfty is the stopping test of
 * findStatDistn.
 */
package nuts.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;

public class MathUtils {
	public static final double threshold = 1e-6;

	/**
	 * A function of an int index with its own domain test; max and prod skip every index for which
	 * inDom is false.
	 */
	public static interface I2D {
		public double f(int i);

		public boolean inDom(int i);
	}

	public static boolean close(double a, double b) {
		return close(a, b, threshold);
	}

	public static boolean close(double a, double b, double tol) {
		return Math.abs(a - b) <= tol;
	}

	public static void checkClose(double a, double b) {
		if (!close(a, b))
			throw new RuntimeException("Expected close values: " + a + " vs " + b);
	}

	public static String toString(double[] v) {
		StringBuilder result = new StringBuilder();
		for (double d : v)
			result.append(EasyFormat.fmt(d)).append("\t");
		return result.append("\n").toString();
	}

	public static String toString(double[][] m) {
		StringBuilder result = new StringBuilder();
		for (double[] row : m)
			result.append(toString(row));
		return result.toString();
	}

	/** Largest absolute entry-wise difference. */
	public static double frobeniusInfty(double[] a, double[] b) {
		double max = 0.0;
		// Loops over a's length, so b must be at least as long; empty input gives 0.
		for (int i = 0; i < a.length; i++)
			max = Math.max(max, Math.abs(a[i] - b[i]));
		return max;
	}

	public static double frobeniusInfty(double[][] a, double[][] b) {
		double max = 0.0;
		for (int i = 0; i < a.length; i++)
			max = Math.max(max, frobeniusInfty(a[i], b[i]));
		return max;
	}

	public static double[][] clone(double[][] m) {
		double[][] result = new double[m.length][];
		for (int i = 0; i < m.length; i++)
			result[i] = m[i].clone();
		return result;
	}

	public static double[] exp(double[] v) {
		double[] result = new double[v.length];
		for (int i = 0; i < v.length; i++)
			result[i] = Math.exp(v[i]);
		return result;
	}

	public static double[] pointwiseMultiply(double[] a, double[] b) {
		double[] result = new double[a.length];
		for (int i = 0; i < a.length; i++)
			result[i] = a[i] * b[i];
		return result;
	}

	public static double poisson(double rate, int k) {
		// Works in log space, with logGamma(k + 1) = log k!, so a large k does not overflow; rate
		// 2, k 1 gives exp(-2 + log 2) = 2e^-2, about 0.271.
		return Math.exp(-rate + k * Math.log(rate) - org.apache.commons.math3.special.Gamma.logGamma(k + 1));
	}

	/** Angle into [0, 2 pi). */
	public static float normalizeRad(float angle) {
		float twoPi = (float) (2 * Math.PI);
		angle = angle % twoPi;
		// Java's % keeps the sign of the dividend, so a negative remainder is shifted up: -1
		// becomes about 5.283.
		return angle < 0 ? angle + twoPi : angle;
	}

	/** Scales the matrix so that all its entries sum to one. */
	public static void normalize(double[][] m) {
		double sum = 0.0;
		for (double[] row : m)
			sum += sum(row);
		for (double[] row : m)
			for (int i = 0; i < row.length; i++)
				row[i] /= sum;
	}

	/** Normalizes v in place and returns its former sum; with checkPositive, a sum that is not positive is an error. */
	public static double normalizeAndGetNorm(double[] v, boolean checkPositive) {
		double norm = sum(v);
		// Written as !(norm > 0) so a NaN sum is rejected too.
		if (checkPositive && !(norm > 0))
			throw new RuntimeException("Cannot normalize, norm=" + norm);
		for (int i = 0; i < v.length; i++)
			v[i] /= norm;
		return norm;
	}

	public static boolean isProb(double[] v) {
		for (double d : v)
			if (d < 0 || Double.isNaN(d))
				return false;
		return close(sum(v), 1.0);
	}

	public static double sum(double[] v) {
		double sum = 0.0;
		for (double d : v)
			sum += d;
		return sum;
	}

	public static double logit(double p) {
		return Math.log(p / (1 - p));
	}

	public static double[] logistic(double[] v) {
		double[] result = new double[v.length];
		for (int i = 0; i < v.length; i++)
			result[i] = 1.0 / (1.0 + Math.exp(-v[i]));
		return result;
	}

	/** Binary entropy of p. */
	public static double entropy(double p) {
		// Uses the natural log, so the result is in nats; xlogx takes 0 log 0 as 0, giving 0 at p
		// = 0 and p = 1, and log 2 at p = 0.5.
		return -xlogx(p) - xlogx(1 - p);
	}

	private static double xlogx(double x) {
		return x == 0 ? 0 : x * Math.log(x);
	}

	/** Stationary distribution of a row-stochastic matrix (power iteration). */
	public static double[] findStatDistn(double[][] transition) {
		int n = transition.length;
		double[] cur = new double[n];
		// Starts from the uniform vector; stops when no entry moves by 1e-12 or after 100000
		// rounds.
		Arrays.fill(cur, 1.0 / n);
		for (int iter = 0; iter < 100000; iter++) {
			double[] next = new double[n];
			for (int i = 0; i < n; i++)
				for (int j = 0; j < n; j++)
					next[j] += cur[i] * transition[i][j];
			// average with the previous vector so that periodic chains converge too
			for (int j = 0; j < n; j++)
				next[j] = (next[j] + cur[j]) / 2;
			// The averaged update x(P + I)/2 has the same fixed points as xP, so at convergence
			// cur still satisfies cur = cur P.
			boolean done = frobeniusInfty(cur, next) < 1e-12;
			cur = next;
			if (done)
				break;
		}
		return cur;
	}

	/** The mean of values with a 95% bootstrap interval. */
	public static String bootstrapMean(List<Double> values) {
		if (values.isEmpty())
			throw new RuntimeException("No values");
		// The seed is fixed, so repeated calls on the same values give the same interval.
		Random rand = new Random(1);
		int nBoot = 1000;
		double[] means = new double[nBoot];
		for (int b = 0; b < nBoot; b++) {
			double sum = 0.0;
			for (int i = 0; i < values.size(); i++)
				sum += values.get(rand.nextInt(values.size()));
			means[b] = sum / values.size();
		}
		// Sorting lets the 2.5% and 97.5% points of the 1000 resampled means be read off by index.
		Arrays.sort(means);
		double mean = 0.0;
		for (double v : values)
			mean += v / values.size();
		return EasyFormat.fmt(mean) + " [" + EasyFormat.fmt(means[(int) (0.025 * nBoot)]) + ", "
				+ EasyFormat.fmt(means[(int) (0.975 * nBoot) - 1]) + "]";
	}

	public static int argmax(double[] v) {
		int best = 0;
		// Strict > keeps the first index on ties; an empty array returns 0.
		for (int i = 1; i < v.length; i++)
			if (v[i] > v[best])
				best = i;
		return best;
	}

	/** Entry-wise sum of equal-length vectors. */
	public static double[] addVectors(Collection<? extends List<Double>> vectors) {
		double[] result = new double[vectors.iterator().next().size()];
		for (List<Double> v : vectors)
			for (int i = 0; i < result.length; i++)
				result[i] += v.get(i);
		return result;
	}

	/** log(sum of exp(v[i])), computed from the largest entry (-infinity when all are). */
	public static double logSum(double[] v) {
		double max = Double.NEGATIVE_INFINITY;
		for (double x : v)
			max = Math.max(max, x);
		// If every entry is -infinity, or the array is empty, exp(x - max) would be NaN, so that
		// case returns early.
		if (max == Double.NEGATIVE_INFINITY)
			return max;
		double sum = 0.0;
		for (double x : v)
			sum += Math.exp(x - max);
		return max + Math.log(sum);
	}

	/** Largest f(i) over the i in [0, n) with inDom(i). */
	public static double max(int n, I2D f) {
		double max = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < n; i++)
			if (f.inDom(i))
				max = Math.max(max, f.f(i));
		// Gives -infinity when no index is in the domain.
		return max;
	}

	/** Product of f(i) over the i in [0, n) with inDom(i). */
	public static double prod(int n, I2D f) {
		double prod = 1.0;
		for (int i = 0; i < n; i++)
			if (f.inDom(i))
				prod *= f.f(i);
		// Gives 1 when no index is in the domain.
		return prod;
	}
}
