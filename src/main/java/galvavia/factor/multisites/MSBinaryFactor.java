package galvavia.factor.multisites;

import galvavia.factor.BinaryFactor;

public interface MSBinaryFactor extends BinaryFactor {
	
	/**
	 * Gets the number of source states.
	 */
	public int nFirstStates();
	
	/**
	 * Gets the number of destination states;
	 */
	public int nSecondStates();
	
}
