/*
 * Samples a derivation tree for every corpus row, with no row filtering, using parameters restored
 * from a saved ParamsTracker, and saves the whole list to outputPath. Each row's words are placed
 * on the topology parsed from topo before sampling, and all rows draw from one shared Random.
 */
package goblin;

import fig.basic.LogInfo;
import fig.basic.Option;
import fig.exec.Execution;

import goblin.DerivationTree.DerivationNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import nuts.util.Arbre;
import nuts.util.Tree;

import pepper.Corpus;

public class PrepareTestData implements Runnable {
	@Option(required = true)
	public String paramsPath;
	@Option(required = true)
	public String topo;
	@Option(required = true)
	public String wordsPath;
	@Option(required = true)
	public String outputPath;

	@Option
	Random rand = new Random(1);

	public void run() {
		try {
			ParamsTracker params = ParamsTrackers.restoreParamsTracker(paramsPath);
			Tree<String> topology = DataPrepUtils.lisp2tree(topo);
			LogInfo.logss("Topology: " + topology.toString());
			Corpus corpus = Corpus.parse(wordsPath);

			List<Arbre<DerivationNode>> result = new ArrayList<Arbre<DerivationNode>>();

			for (int row = 0; row < corpus.getNWords(); row++) {
				Arbre<DerivationNode> current = DataPrepUtils.tree2arbre(
						topology, corpus.getWords(row));
				Arbre<DerivationNode> withSampledDerivs = DataPrepUtils
						.sampleDerivationsUsingObservedSampler(current, params,
								rand);
				result.add(withSampledDerivs);
			}
			DerivationTree.saveDerivation(result, outputPath);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public static void main(String[] args) {
		Execution.run(args, new PrepareTestData());
	}

}
