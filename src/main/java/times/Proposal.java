package times;

import fig.basic.Pair;

import java.util.Random;

/**
 * 
 * Proposal function - provides access to pairs [s', score(s')] = [c(s',s), log[pi(s)q(s',s)]]
 * pi(s)q(s',s) is the density of being in s and proposing s'. Here it is used just to project, it is not assumed
 * that it integrates up to 1.
 */
public interface Proposal {
	public Pair<State, Double> propose(State cur, Random rand);
}
