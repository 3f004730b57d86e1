package pepper.editmodel;

import java.util.Collection;
import java.util.Set;

import nuts.util.Counter;

import pepper.Edit;
import pepper.Encodings;
import pepper.Environment;

public class TreeSampler {

	/**
	 * Normalized edit parameters over the edits of structure (all the insertion, deletion and
	 * substitution edits if null), each weighted by its kind: del for a deletion, selfSub for x->x,
	 * sub for any other substitution and fis for a fission. If projected, sub and fis are shared
	 * among the substitutions and fissions of x in the context instead of given to each.
	 */
	public static EditParam initEditParam(Encodings enc, Set<Edit> structure, final double del,
			final double selfSub, final double sub, final double fis, final boolean projected) {
		final Collection<Edit> edits = structure == null ? OldMain.inDelSubRules(enc) : structure;
		final Counter<Environment> nSubs = new Counter<Environment>();
		final Counter<Environment> nFissions = new Counter<Environment>();
		for (Edit e : edits) {
			if (e.isSubstitution() && !e.isSelfSubstitution())
				nSubs.incrementCount(e.getEnvironment(), 1.0);
			if (e.isFission())
				nFissions.incrementCount(e.getEnvironment(), 1.0);
		}
		return EditParam.createEditParam(enc, new EditParam.Initializer() {
			public void process() {
				for (Edit e : edits) {
					if (e.isDeletion())
						set(e, del);
					else if (e.isSelfSubstitution())
						set(e, selfSub);
					else if (e.isSubstitution())
						set(e, projected ? sub / nSubs.getCount(e.getEnvironment()) : sub);
					else
						set(e, projected ? fis / nFissions.getCount(e.getEnvironment()) : fis);
				}
			}
		}).normalize();
	}
}
