/*
 * Contract for node factors that can be multiplied with others and that report the logarithm of
 * their normalisation.
 */
package galvavia.factor;

import java.util.List;

public interface UnaryFactor {

	/**
	 * Multiply entry wise if same structure and same normalization factor
	 * @param outcomingFactors
	 */
	public UnaryFactor multiply( List<UnaryFactor > outcomingFactors );
	
	public double logNorm(); 
	
}
