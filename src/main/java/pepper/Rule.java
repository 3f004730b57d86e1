/*
 * Transforms a feature vector forward, or undoes that transform through its inverse.
 */
package pepper;

public interface Rule {
	FeatureVector applyRule(FeatureVector fv);
	FeatureVector applyInverse(FeatureVector fv);
}
