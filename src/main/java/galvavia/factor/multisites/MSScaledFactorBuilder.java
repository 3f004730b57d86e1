/*
 * Builds scaled multi-site factors. The transition table goes directly into an
 * MSBinaryScaledFactor, and the unary table goes through MSUnaryScaledFactor.buildFactor.
 */
package galvavia.factor.multisites;

public class MSScaledFactorBuilder implements MSFactorBuilder {

	@Override
	public MSBinaryFactor buildHomogeneousBinaryFactor(double[][] secondToFirstState) {
		return new MSBinaryScaledFactor(secondToFirstState);
	}

	@Override
	public MSUnaryFactor buildUnaryFactor(double[][] siteToState) {
		return MSUnaryScaledFactor.buildFactor(siteToState);
	}

}
