package goblin;

import fig.basic.LogInfo;
import fig.basic.Option;
import fig.exec.Execution;
import fig.prob.SampleUtils;

import goblin.DerivationTree.DerivationNode;
import goblin.ParamsTrackers.HomoParamsTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import nuts.math.MeasureZeroException;
import nuts.util.Arbre;
import nuts.util.Tree;

import pepper.Corpus;
import pepper.editmodel.TreeSampler;
import pepper.editmodel.Utils;

public class PrepareEMData implements Runnable {
	public static final String GENERATE = "!generate";
	/*
	 * Input
	 */
	@Option
	public String paramsPath;
	/**
	 * Specify the topology with linearizing function language. For example,
	 * {Ancestor {LangA {LangC}{LangD}}{LangB {LangE}}}
	 */
	@Option
	public String topo;
	@Option
	public String wordsPath;
	@Option
	public String heldoutLang = null;
	@Option
	public double heldoutProp = 0.2;
	@Option
	public ArrayList<String> languagesToForget = new ArrayList<String>();

	@Option(gloss = "Max number of words in training + test")
	// hard limit on how many words to process
	public int maxNumberOfWords = 2000;

	@Option
	Random rand = new Random(1);

	private ParamsTracker params;
	private Tree<String> topology;
	private Corpus corpus;

	private double nValid; // number of rows, with known characters in them
	private double nUsed; // number used at all
	private double nValidHeldOut; // number of rows that might be heldout

	private double heldoutSize; // desired size of heldout set
	private Heldout heldout; // created only if heldoutLang is defined.
								// heldoutSize might still be 0

	public boolean isCorpusPathDefined() {
		return !(wordsPath == null || wordsPath.equals(GENERATE));
	}

	private void getData() throws IOException, ClassNotFoundException {
		this.params = ParamsTrackers.restoreParamsTracker(this.paramsPath);
		LogInfo.logss("Encodings:\n" + this.params.getEncodings().toString());
		this.topology = DataPrepUtils.lisp2tree(topo);
		LogInfo.logss("Topology: " + this.topology.toString());

		if (this.wordsPath.equals(GENERATE)) {
			corpus = generateWords();
		} else {
			corpus = loadCorpus(this.wordsPath, this.topo);
		}
		this.corpus = Corpus.forget(corpus, new HashSet<String>(
				this.languagesToForget));
		computeGlobalStats();
	}

	private Corpus generateWords() {
		List<List<String>> words = new ArrayList<List<String>>();

		List<Tree<String>> langTreeNames = this.topology.getPreOrderTraversal();
		List<String> langNames = new ArrayList<String>();
		for (Tree<String> tree : langTreeNames) {
			langNames.add(tree.getLabel());
		}

		for (int w = 0; w < maxNumberOfWords; w++) {
			words.add(DataPrepUtils.generate(rand, topology, params));
		}
		return new Corpus(langNames, words);
	}

	private static Corpus loadCorpus(String path, final String topo)
			throws IOException {
		Corpus corpus = Corpus.parse(path);
		corpus = Corpus.restrict(corpus,
				new HashSet<String>(nodes(DataPrepUtils.lisp2tree(topo))));
		return corpus;
	}

	public static <T extends Object> List<T> nodes(Tree<T> tree) {
		List<T> result = new ArrayList<T>();
		result.add(tree.getLabel());
		for (Tree<T> child : tree.getChildren()) {
			result.addAll(nodes(child));
		}
		return result;
	}

	private void computeGlobalStats() {
		LogInfo.logss("Initial number of rows: " + corpus.getNWords());
		// number of rows, with known characters in them
		nValid = DataPrepUtils.nValidRows(corpus, params.getEncodings()
				.allChars());

		// number of unknown chars
		final Set<Character> unkChars = DataPrepUtils.unknownCharacters(corpus,
				params.getEncodings().allChars());
		LogInfo.logss("Number of invalid characters: " + unkChars.size());

		nValidHeldOut = createHeldout() ? DataPrepUtils.nValidHeldoutRows(
				corpus, heldoutLang, params.getEncodings().allChars()) : Double
				.NaN;

		LogInfo.logss("Number of valid rows (those with only known characters): "
				+ nValid);
		if (createHeldout()) {
			LogInfo.logss("Subset of them that could be used for "
					+ heldoutLang + " heldout: " + nValidHeldOut);
		}

		nUsed = Math.min(nValid, maxNumberOfWords);
		heldoutSize = (int) (createHeldout() ? Math.min(heldoutProp * nUsed,
				nValidHeldOut) : 0);

		LogInfo.logss("Subset of them that will be used for heldout: "
				+ heldoutSize);
	}

	/**
	 * Processed data (initialization for EM or TestPellenia)
	 */
	private CognateSet pellenia = new CognateSet();

	public static final String cognateSetOutput = "initCognateSet.seri";
	public static final String heldoutOutput = "heldout.seri";

	public void run() {
		topo = DataPrepUtils.optionallyLoad(topo);

		if (createHeldout()) {
			heldout = new Heldout(new Taxon(heldoutLang));
		}

		try {
			getData();

			int currentHeldout = 0;
			int currentWord = 0;
			for (int row : SampleUtils.samplePermutation(rand,
					corpus.getNWords())) {
				// check that the row doesn't contain invalid characters
				if (DataPrepUtils.unknownCharacters(corpus, row,
						params.getEncodings().allChars()).size() > 0) {
					continue;
				}
				if (++currentWord > maxNumberOfWords) {
					break;
				}
				// create deriv tree from words
				Arbre<DerivationNode> current = DataPrepUtils.tree2arbre(
						topology, corpus.getWords(row));
				// remove invisible languages
				current = DataPrepUtils.trim(current);
				if (current.nodes().size() < 2) {
					continue; // no edits needed;
				}

				// can we use this row as heldout?
				boolean isHeldout = false;
				if (createHeldout()
						&& DataPrepUtils.isValidForHeldout(corpus, row,
								heldoutLang) && currentHeldout < heldoutSize) {
					isHeldout = true;
					holdout(row, current);
					currentHeldout++;
				}

				// create observations object
				ObservationsTracker obs = DataPrepUtils.observations(current);

				// replace observed derivations with words in current
				// create a fake param and sample some possible derivations
				// (could save the deriv trees? would they help?)
				DataPrepUtils.fillInWords(current, rand);
				// create derivation trees from word alignments
				try {
					ParamsTracker simpleParams = new HomoParamsTracker(
							TreeSampler.initEditParam(params.getEncodings(),
									null, 1, 90, 7, 2, false));
					Arbre<DerivationNode> withSampledDerivs = DataPrepUtils
							.sampleDerivationsUsingObservedSampler(current,
									simpleParams, rand);
					// Save it to the cognate set
					pellenia.addCognate(cognateId(row), withSampledDerivs, obs);
					if (isHeldout) {
						commitHoldout(row);
					}
				} catch (MeasureZeroException mze) {
					// The sampler failed to find any non-zero probability
					// derivation tree.
					// This could happen if a tree needs insertions AND no
					// insertions are
					// allowed
					// We can let this cognate fail silently and give the
					// TreeSampler
					// learn high probability for an insertion.
					LogInfo.logss("Impossible to sample an initial derivation for "
							+ cognateId(row));
					continue;
				}
			}

			LogInfo.logss("Actual number of pellenia prepared: "
					+ pellenia.size());
			if (heldout != null) {
				LogInfo.logss("Actual number of pellenia heldout: "
						+ heldout.size());
			}

			saveResult();
			return;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void saveResult() throws IOException {
		CognateSet.saveCognateSet(this.pellenia, getCognateSetOutPath());
		Heldout.saveHeldout(this.heldout, getHeldoutOutPath());
		EMMain.dumpStat("corpus", corpus.toString());
	}

	// Filepath of the saved pellenia
	public static String getCognateSetOutPath() {
		return Utils.safeGetExecFilePath(cognateSetOutput);
	}

	public static String getHeldoutOutPath() {
		return Utils.safeGetExecFilePath(heldoutOutput);
	}

	/** Put the heldout language word into trueReconstruction */
	private void holdout(int rowIndex, Arbre<DerivationNode> current) {
		Taxon lang = new Taxon(heldoutLang);
		Arbre<DerivationNode> toheldOut = DerivationTree.findNodeByLangName(
				current, lang);
		trueReconstruction = toheldOut.getContents().getWord();
		toheldOut.setContents(new DerivationNode(lang, null));
	}

	/** Put the heldout language word into the dev set */
	private void commitHoldout(int rowIndex) {
		if (trueReconstruction == null) {
			throw new RuntimeException(
					"trueReconstruction should not be null in commitHoldout");
		}
		heldout.addWordHeldoutEntry(cognateId(rowIndex), trueReconstruction);
	}

	private String trueReconstruction = null; // temporarily holds heldout word

	private CognateId cognateId(int rowIndex) {
		return new CognateId(this.wordsPath + ":" + rowIndex);
	}

	public boolean createHeldout() {
		return heldoutLang != null;
	}

	public static void main(String[] args) {
		// Fig utility: requires Options to be annotated or subclasses of OptionBlock
		Execution.run(args, new PrepareEMData());
	}

}
