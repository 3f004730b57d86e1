package nuts.maxent;

import java.io.Serializable;

/**
 * Feature vector given by the indices and values of its non-zero entries.
 */
public class SparseVector implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int[] indices;
	private final double[] values;

	public SparseVector(int[] indices, double[] values) {
		this.indices = indices;
		this.values = values;
	}

	public double dotProduct(double[] weights) {
		double result = 0;
		for (int i = 0; i < indices.length; i++) {
			result += weights[indices[i]] * values[i];
		}
		return result;
	}

	/**
	 * target += factor * this.
	 */
	public void addTo(double[] target, double factor) {
		for (int i = 0; i < indices.length; i++) {
			target[indices[i]] += factor * values[i];
		}
	}
}
