/*
 * Interface for a factor's gradient and entropy, both computed from natural parameters.
 */
package facto;

public interface Factor {
	double[] gradient(double[] naturalParameters);
	double entropy(double[] naturalParameters);
}
