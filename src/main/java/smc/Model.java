package smc;

import java.util.List;

/**
 * The model SMC runs: draws x(t) given x(0..t-1) from a seed, and gives its weight w(t).
 */
public interface Model<S> {
	public S generateSample(long seed, int t, List<S> xprev);

	// Return value is not a log
	public double evaluateWeight(int t, List<S> xprev, S xcurr);
}
