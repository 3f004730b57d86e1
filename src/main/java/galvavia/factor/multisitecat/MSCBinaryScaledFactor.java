/*
 * Applies one transition matrix per category to a single child message, giving the parent message
 * with the categories kept separate.
 */
package galvavia.factor.multisitecat;

import galvavia.factor.BinaryFactor;
import galvavia.factor.UnaryFactor;

import java.util.List;

/**
 * The same matrix at every site, one per category; categories do not mix.
 */
public final class MSCBinaryScaledFactor implements BinaryFactor {

	/** [category][destination state][source state] */
	final double[][][] values;

	public MSCBinaryScaledFactor(double[][][] categoryDestinationSource) {
		this.values = categoryDestinationSource;
	}

	@Override
	public UnaryFactor marginalize(List<UnaryFactor> factorsOnSource) {
		if (factorsOnSource.size() > 1)
			throw new RuntimeException();
		if (factorsOnSource.isEmpty())
			throw new RuntimeException("Make sure all leaves in the graphical model have a concrete factor.");
		// Exactly one source factor is accepted, and it must be an MSCUnaryScaledFactor; its
		// marginalize sums over source states per site and category.
		return ((MSCUnaryScaledFactor) factorsOnSource.get(0)).marginalize(values);
	}

	@Override
	public int maxNumberOfFactorsSupported() {
		return 1;
	}
}
