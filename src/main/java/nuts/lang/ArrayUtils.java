/*
 * Static helpers for double matrices and vectors: reading and printing a plain text matrix form,
 * checking that a vector or each matrix row sums to one within a fixed tolerance, and simple
 * reductions such as the minimum.
 */
package nuts.lang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArrayUtils {
	/**
	 * Absolute slack allowed by sumsToOne; for example a row summing to 0.99995 passes, while one
	 * summing to 0.999 does not.
	 */
	private static final double tolerance = 1e-4;

	/** Rows separated by ';', entries by white space, e.g. "0.5 0.5;1 0". */
	public static double[][] parseMtx(String s) {
		String[] rows = s.split(";");
		double[][] result = new double[rows.length][];
		for (int r = 0; r < rows.length; r++) {
			// Trimming first stops the space after a ';' from giving an empty first entry, as in
			// "0.5 0.5; 1 0"; rows may differ in length.
			String[] entries = rows[r].trim().split("\\s+");
			result[r] = new double[entries.length];
			for (int c = 0; c < entries.length; c++)
				result[r][c] = Double.parseDouble(entries[c]);
		}
		return result;
	}

	public static String printMtx(double[][] m) {
		StringBuilder result = new StringBuilder();
		for (double[] row : m) {
			for (int c = 0; c < row.length; c++)
				result.append(c == 0 ? "" : " ").append(row[c]);
			result.append("\n");
		}
		return result.toString();
	}

	public static boolean sumsToOne(double[] v) {
		double sum = 0.0;
		for (double d : v)
			sum += d;
		return Math.abs(sum - 1.0) < tolerance;
	}

	/** Every row sums to one. */
	public static boolean condSumsToOne(double[][] m) {
		for (double[] row : m)
			if (!sumsToOne(row))
				return false;
		return true;
	}

	public static double min(double[] v) {
		// An empty array yields positive infinity.
		double min = Double.POSITIVE_INFINITY;
		for (double d : v)
			min = Math.min(min, d);
		return min;
	}

	public static int argmax(double[] v) {
		return nuts.util.MathUtils.argmax(v);
	}

	public static List<String> stringArray2List(String[] a) {
		return new ArrayList<String>(Arrays.asList(a));
	}
}
