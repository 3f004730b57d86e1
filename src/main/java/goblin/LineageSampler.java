/*
 * Samplers of the derivations inside the windows of a lineage.
 */
package goblin;

import goblin.DerivationTree.Derivation;
import goblin.DerivationTree.Window;

public class LineageSampler {
	/** Splices the alignment of two windows, sampled on its own, into the derivation of the whole words. */
	public static class LongGapAlignmentSamplerAdaptor {
		/** The characters of the bottom window get the partial derivation's ancestors, shifted to the top window; the others keep theirs. */
		public static Derivation replaceDerivation(Derivation full, Window top, Window bot, Derivation partial) {
			int[] ancestors = full.getAncestors().clone();
			for (int j = bot.start; j < bot.end; j++) {
				int a = partial.getAncestors()[j - bot.start];
				ancestors[j] = a < 0 ? -1 : a + top.start;
			}
			return new Derivation(ancestors, full.getTop(), full.getCurrentWord());
		}
	}
}
