/*
 * A vector of feature values keyed by feature name; iterating gives the names.
 */
package pepper;

public interface FeatureVector extends Iterable<String> {
	double getValue(String feature);
}
