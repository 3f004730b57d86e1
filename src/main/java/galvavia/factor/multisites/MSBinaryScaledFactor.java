/*
 * Wraps a transition table as a binary factor and marginalizes it by passing the table to the
 * incoming scaled unary factor's delayedMarginalization. Columns count source states and rows
 * count destination states.
 */
package galvavia.factor.multisites;

import galvavia.factor.UnaryFactor;

import java.util.List;

public final class MSBinaryScaledFactor implements MSBinaryFactor {

	private final double[][] binaryFactor;
	
	public MSBinaryScaledFactor(double[][] values) {
		this.binaryFactor = values;
	}
	
	@Override
	public UnaryFactor marginalize(List<UnaryFactor> factorsOnSource) {
		// Exactly one incoming factor is accepted, and it must be an MSUnaryScaledFactor or the
		// cast fails.
		if (factorsOnSource.size() > 1)
			throw new RuntimeException();
		if (factorsOnSource.isEmpty())
			throw new RuntimeException("Make sure all leaves in the graphical model have a concrete factor.  If not, add a factor with "
					+ "all values equal to one (IdentifyFactor.identity won't work, need a MSUnaryScaledFactor.");
		MSUnaryScaledFactor f = (MSUnaryScaledFactor) factorsOnSource.get(0);
		return f.delayedMarginalization(binaryFactor);
	}

	@Override
	public final int maxNumberOfFactorsSupported() {
		return 1;
	}

	@Override
	public int nFirstStates() {
		return binaryFactor[0].length;
	}

	@Override
	public int nSecondStates() {
		return binaryFactor.length;
	}

}
