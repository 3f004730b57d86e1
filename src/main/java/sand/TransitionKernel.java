package sand;

import java.util.Random;

public interface TransitionKernel {
	
	/** Gives the probability of producing "next" given "current" */
	public double pr(int current, int next);
	
	/** Produces a random sample of the next state given the previous */
	public int sample(int current, Random rand);
	
	/** Gives the number of possible current states */
	public int nCurrentStates();
	
	/** Gives the number of possible next states */
	public int nNextStates();
}
