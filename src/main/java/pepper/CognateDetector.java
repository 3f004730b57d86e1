/*
 * Scores how far apart two words are: the Levenshtein distance (unit costs).
 */
package pepper;

import pepper.editmodel.BayesRiskMinimizer;

public class CognateDetector {
	public double cost(String w1, String w2) {
		return BayesRiskMinimizer.computeDist(w1, w2);
	}
}
