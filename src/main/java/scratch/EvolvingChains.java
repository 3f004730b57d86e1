/*
 * Holds a chain of L states over NStates values and estimates a transition matrix from it by
 * counting each state's successor. The chain is treated as cyclic, so the last state precedes
 * position 0.
 */
package scratch;

public class EvolvingChains {

	private int NStates = 2;
	private int L = 50;
	/**
	 * NStates and L are declared above the arrays, so they are set before the arrays are sized.
	 */
	private int[] chain = new int[L];

	private int prevState(int t) {
		if (t == 0) {
			return chain[L-1];
		}
		return chain[t-1];
	}
	
	private int state(int t) {
		return chain[t];
	}
	
	private double[][] param = new double[NStates][NStates];
	
	/**
	 * Every one of the L positions contributes one transition, including the wrap-around from the
	 * last state back to the first.
	 */
	private void estimateParam() {
		param = new double[NStates][NStates];
		for(int t = 0; t < L; t++) {
			param[prevState(t)][state(t)] += 1;
		}
		normalize();
	}
	
	private void normalize() {
		for(int s0 = 0; s0 < NStates; s0++) {
			double sum = 0;
			for(int s1 = 0; s1 < NStates; s1++) {
				sum += param[s0][s1];
			}
			for(int s1 = 0; s1 < NStates; s1++) {
				// A state that is never left gets a uniform row instead of dividing by zero.
				if (sum == 0) {
					param[s0][s1] = 1.0/NStates;  
				}
				else {
					param[s0][s1] = param[s0][s1]/sum;
				}
			}
		}
		
	}
	
}
