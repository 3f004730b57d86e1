/*
 * Holds the parameters of a hidden Markov chain in which each time step emits one observation per
 * input. These are the transition matrix, the start and end distributions, and one emission matrix
 * per input. The transposes of the emission matrices are precomputed when the object is built.
 */
package galvavia.factor.multihmm;

import nuts.math.MtxUtils;
import nuts.tui.Table;

/**
 * Model definition of HMM with multiple inputs,
 * with one time step per observed data.
 * 
 * p(h_0)p(h_1|h_0)...p(h_T|h_T-1) * \prod_i p(v_{i,t} | h_t )
 * 
 *
 */
public class MultiInputHMM {

	public final double[][] transitions;
	public final double[] initialDistribution;
	public final double[] endingDistribution;
	public final double[][][] emissions;
	/**
	 * Same count as emissions; entry i is the transpose of emissions[i].
	 */
	public final double[][][] transposedEmissions;
	
	public MultiInputHMM( double[][] trans, double[] initialD , double[] endingD , double[][][] emi) {
		this.transitions = trans;
		this.initialDistribution = initialD;
		this.endingDistribution = endingD;
		this.emissions = emi;
		// The transposes are computed once here because the factor graph needs both orientations
		// of every emission matrix.
		this.transposedEmissions = new double[emi.length][][];
		for( int i =0; i < emi.length; i++){
			this.transposedEmissions[i] = MtxUtils.transpose( this.emissions[i]);
		}
		
	}
	/**
	 * The number of inputs equals the number of emission matrices.
	 */
	public int nInputs(){
		return emissions.length;
	}
	@Override
	public String toString(){
		StringBuilder result = new StringBuilder();
		result.append( "Trans:\n" + Table.toString( transitions));
		for( int i =0; i < emissions.length; i++){
			result.append( ("emi-" + i +":\n" + Table.toString( emissions[i])));
		}
		return result.toString();
	}
}
