/*
 * Entry point for cognate inference. It reads a gloss-by-language word table and fills the static
 * language and phoneme indexers that other classes, such as DirichletProcessState, read. It then
 * sets a uniform phoneme transition matrix and samples one tree over the languages. Gloss by
 * gloss, it adds that gloss's words to the tree and runs the Dirichlet process SMC on it. The
 * random generator has a fixed seed, so runs with the same options repeat.
 */
package pellenia;

import fig.basic.IOUtils;
import fig.basic.Indexer;
import fig.basic.LogInfo;
import fig.basic.Option;

import goblin.Taxon;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Random;

import nuts.io.IO;
import nuts.util.CollUtils;

public class PhyloCognateInference implements Runnable {
	Random rand = new Random(1);
	@Option(required = true)
	public double branchParam;
	@Option(required = true)
	public String datafile;
	@Option(required = true)
	public int N;
	public static Indexer<Taxon> languageIndexer;
	public static Indexer<Character> phonemeIndexer;
	public static double[][] P;

	// input: header line of languages, then one gloss per line with one word per language
	// result: gloss mapped to the list of language data in column order
	private Map<String, List<CognateData>> readAlignmentData() throws IOException {
		Map<String, List<CognateData>> data = CollUtils.map();
		BufferedReader reader = IOUtils.openIn(datafile);
		try {
		String line = reader.readLine();
		String[] languages = line.trim().split("\\s+");

		// The indexers are rebuilt on each read; language position l - 1 stands for column l of
		// every row.
		languageIndexer = new Indexer<Taxon>();
		phonemeIndexer = new Indexer<Character>();
		for (int l = 1; l < languages.length; l++) {
			languageIndexer.add(new Taxon(languages[l]));
		}
		int numLines = 0;
		LogInfo.track("Process glosses...");
		while ((line = reader.readLine()) != null) {
			LogInfo.logs("Processing gloss " + (++numLines));
			String[] w = line.split("\\s+");
			String gloss = w[0].trim();
			List<CognateData> glossSet = CollUtils.list();

			// list of data for a gloss in each language
			for (int l = 1; l < languages.length; l++) {
				String word = w[l].trim();
				CognateData cognateData = new CognateData(word, languageIndexer.getObject(l - 1));
				// Each distinct character in any word gets a phoneme index in first-seen order;
				// the indexer's size sets the transition matrix dimension.
				for (int i = 0; i < word.length(); i++) {
					Character ch = word.charAt(i);
					if (!phonemeIndexer.contains(ch))
						// Ensure that only new phonemes are added
						phonemeIndexer.add(ch);
				}
				glossSet.add(cognateData);
			}
			data.put(gloss, glossSet);
		}
		LogInfo.end_track();
		return data;
		} finally {
			reader.close();
		}
	}

	@Override
	public void run() {

		Map<String, List<CognateData>> data = null;
		try {
			data = readAlignmentData();
		} catch (IOException e) {
		}
		// An IOException leaves data null, which ends the run with an unchecked exception.
		if (data == null)
			throw new RuntimeException();

		DirichletProcessSMC dpSMC = new DirichletProcessSMC(N);
		// init P(z->y)
		initTransitionProb(phonemeIndexer.size());
		// init parameters
		CognateTree tree = CognateTree.sampleDiscreteTree(rand, languageIndexer, branchParam);

		LogInfo.track("Adding data");
		// The same tree receives every gloss in turn.
		for (String gloss : data.keySet()) {

			LogInfo.track("Initialize Tree for gloss = " + gloss);
			tree.addData(gloss, data.get(gloss));
			dpSMC.initialize(rand, gloss, tree);
			LogInfo.end_track();

		}
		LogInfo.end_track();
		
		LogInfo.logs("-----------current tree-----------");
		LogInfo.logs(tree.toString());
	}

	/**
	 * Fills every entry with 1/nStates, e.g. 0.25 for four phonemes; the array is allocated only
	 * when P is still null, so later calls reuse it.
	 */
	private static void initTransitionProb(int nStates) {
		if (P == null)
			P = new double[nStates][nStates];
		double param = 1. / nStates;
		for (int s1 = 0; s1 < nStates; s1++) {
			for (int s2 = 0; s2 < nStates; s2++) {
				P[s1][s2] = param;
			}
		}
	}

	public static void main(String[] args) {
		IO.run(args, new PhyloCognateInference());
	}
}
