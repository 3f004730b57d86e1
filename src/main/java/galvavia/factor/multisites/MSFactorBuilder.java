/*
 * Turns per-site unary tables and transition tables into multi-site factors.
 */
package galvavia.factor.multisites;

public interface MSFactorBuilder {

	public MSUnaryFactor buildUnaryFactor(double[][] site2state);
	
	public MSBinaryFactor buildHomogeneousBinaryFactor(double[][] dim2RandTargetDim);
	
}
