package goblin;

import fig.basic.IOUtils;
import fig.basic.Option;

import goblin.DataLoader.HeldoutEntry;
import goblin.DerivationTree.DerivationNode;
import goblin.ParamsTrackers.HomoParamsTracker;
import goblin.ReadEval.Evaluation;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Random;

import nuts.io.Extensions;
import nuts.util.Arbre;
import nuts.util.Counter;

import pepper.Edit;
import pepper.Encodings;
import pepper.editmodel.ParamUpdater;
import pepper.editmodel.Utils;

/**
 * Stochastic EM over the cognate set: each iteration samples the unobserved words and then the
 * derivations of every tree under the current edit parameters, re-estimates the parameters from
 * the edits of these derivations, and saves the cognate set (snapshot-i.CognateSet) and the
 * evaluation of the held-out words (GOBLIN-i.eval).
 */
public class EMMain implements Runnable {
	/** Inputs of the EM, as written by PrepareInitParam and PrepareEMData. */
	public String paramsInitPath, paramUpdaterPath, pelleniaPath, heldoutPath;

	@Option(gloss = "Number of EM iterations")
	public int nIters = 10;

	private final Random rand = new Random(1);

	/** Writes a statistic to the file of that name in the execution directory. */
	public static void dumpStat(String name, String content) {
		PrintWriter out = IOUtils.openOutHard(Utils.safeGetExecFilePath(name));
		out.print(content);
		out.close();
	}

	public void run() {
		try {
			ParamsTracker params = ParamsTrackers.restoreParamsTracker(paramsInitPath);
			ParamUpdater updater = (ParamUpdater) restore(paramUpdaterPath);
			CognateSet cognates = CognateSet.restoreCognateSet(pelleniaPath);
			Heldout heldout = heldoutPath == null ? null : (Heldout) restore(heldoutPath);
			if (heldout != null) {
				ObjectOutputStream oos = IOUtils.openBinOut(Utils.safeGetExecFilePath("heldout.List_HeldoutEntry"));
				oos.writeObject(heldout.getEntries());
				oos.close();
			}
			for (int iter = 0; iter < nIters; iter++) {
				Counter<Edit> counts = new Counter<Edit>();
				CognateSet sampled = new CognateSet();
				for (CognateId id : cognates.getCognateIds()) {
					DataPrepUtils.sampleUnobservedWords(cognates.getTree(id), cognates.getObs(id), params, rand);
					Arbre<DerivationNode> tree = DataPrepUtils.sampleDerivationsUsingObservedSampler(cognates.getTree(id),
							params, rand);
					sampled.addCognate(id, tree, cognates.getObs(id));
					for (Arbre<DerivationNode> node : tree.nodes())
						if (!node.isRoot())
							countEdits(counts, params.getEncodings(), node.getParent().getContents().getWord(), node
									.getContents().getDerivation().getAncestors(), node.getContents().getWord());
				}
				cognates = sampled;
				params = new HomoParamsTracker(updater.update(counts), params.getRootPhonemeModel());
				CognateSet.saveCognateSet(cognates,
						Utils.safeGetExecFilePath("snapshot" + Extensions.extension2String(iter) + ".CognateSet"));
				if (heldout != null)
					dumpStat("GOBLIN-" + iter + ".eval", evaluation(cognates, heldout));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Object restore(String path) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = IOUtils.openBinIn(path);
		Object result = ois.readObject();
		ois.close();
		return result;
	}

	/**
	 * Counts the edit of each symbol of top. An inserted symbol goes with the symbol kept as is
	 * before it (x -> x z) if that one has none yet, else with the one after it (x -> y x).
	 */
	private static void countEdits(Counter<Edit> counts, Encodings enc, String top, int[] ancestors, String bottom) {
		int[] kept = new int[top.length()], inserted = new int[top.length()];
		Arrays.fill(kept, -1);
		Arrays.fill(inserted, -1);
		for (int j = 0; j < ancestors.length; j++)
			if (ancestors[j] >= 0)
				kept[ancestors[j]] = j;
		for (int j = 0; j < ancestors.length; j++)
			if (ancestors[j] < 0) {
				if (j > 0 && ancestors[j - 1] >= 0 && inserted[ancestors[j - 1]] < 0
						&& bottom.charAt(j - 1) == top.charAt(ancestors[j - 1]))
					inserted[ancestors[j - 1]] = j;
				else
					inserted[ancestors[j + 1]] = j;
			}
		for (int i = 0; i < top.length(); i++) {
			int c1 = enc.phoneId2EqClassId(enc.charAt(top, i - 1)), x = enc.charAt(top, i);
			int c2 = enc.phoneId2EqClassId(enc.charAt(top, i + 1));
			Edit edit;
			if (kept[i] < 0)
				edit = new Edit(enc, c1, x, c2);
			else if (inserted[i] < 0)
				edit = new Edit(enc, c1, x, c2, enc.charAt(bottom, kept[i]));
			else if (inserted[i] > kept[i])
				edit = new Edit(enc, c1, x, c2, x, enc.charAt(bottom, inserted[i]));
			else
				edit = new Edit(enc, c1, x, c2, enc.charAt(bottom, inserted[i]), x);
			counts.incrementCount(edit, 1);
		}
	}

	/** The held-out words against the words of their languages in the trees, in the format ReadEval reads. */
	private static String evaluation(CognateSet cognates, Heldout heldout) {
		StringBuilder result = new StringBuilder();
		double total = 0;
		for (HeldoutEntry entry : heldout.getEntries()) {
			Evaluation eval = new Evaluation();
			eval.id = entry.id;
			eval.truth = entry.trueReconstruction;
			eval.system = "GOBLIN";
			eval.recon = DerivationTree.findNodeByLangName(cognates.getTree(entry.id), heldout.getLanguage()).getContents()
					.getWord();
			eval.loss = BayesRiskMinimizer.levenshteinLoss.loss(eval.truth, eval.recon);
			total += eval.loss;
			result.append(eval).append("\n----\n");
		}
		return result.append("Average loss (per word): " + total / heldout.size() + "\n").toString();
	}
}
