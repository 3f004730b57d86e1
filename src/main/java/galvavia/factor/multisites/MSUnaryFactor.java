package galvavia.factor.multisites;

import galvavia.factor.UnaryFactor;

/**
 * This is a factor with more than one "state" for each subject.
 * 
 * Aka, as far as we are concerned, this is a multivariate variate.
 */
public interface MSUnaryFactor extends UnaryFactor {

	/**
	 * Represents the order in the normalized factor values.
	 * result[site][state].
	 */
	public double[][] normalizedValues();
	
	/**
	 * Represents the order in the factor values.
	 * result[site][state].
	 */
	public double[][] values();
	
	public int nSites();
	
	public int nStates();
	
}
