/*
 * Loss between a true and a guessed word; levenshteinLoss delegates to computeDist in
 * pepper.editmodel.
 */
package goblin;

public class BayesRiskMinimizer {

	public static interface LossFunction {
		public double loss(String truth, String guess);
	}

	public static final LossFunction levenshteinLoss = new LossFunction() {
		public double loss(String truth, String guess) {
			return pepper.editmodel.BayesRiskMinimizer.computeDist(truth, guess);
		}
	};
}
