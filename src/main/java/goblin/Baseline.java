/*
 * An oracle baseline: for each held-out entry it scans the nodes of the entry's cognate tree. It
 * skips languages that are not observed and picks the observed word with the least loss against
 * the true word.
 */
package goblin;

import goblin.BayesRiskMinimizer.LossFunction;
import goblin.DataLoader.HeldoutEntry;
import goblin.DerivationTree.DerivationNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nuts.util.Arbre;

public class Baseline {

	/** Reconstructs each held-out word as the observed word of its cognate set closest to the truth. */
	public static class OracleBaseline {
		private final LossFunction loss;

		public OracleBaseline(LossFunction loss) {
			this.loss = loss;
		}

		/**
		 * Because of the strict <, ties keep the first node in nodes() order; an entry with no
		 * observed node maps to null.
		 */
		public Map<CognateId, String> baseline(CognateSet cs, List<HeldoutEntry> heldout) {
			Map<CognateId, String> result = new HashMap<CognateId, String>();
			for (HeldoutEntry entry : heldout) {
				String best = null;
				double bestLoss = Double.POSITIVE_INFINITY;
				for (Arbre<DerivationNode> node : cs.getTree(entry.id).nodes()) {
					DerivationNode dn = node.getContents();
					if (!cs.getObs(entry.id).isObserved(dn.getLanguage()))
						continue;
					double current = loss.loss(entry.trueReconstruction, dn.getWord());
					if (current < bestLoss) {
						bestLoss = current;
						best = dn.getWord();
					}
				}
				result.put(entry.id, best);
			}
			return result;
		}
	}
}
