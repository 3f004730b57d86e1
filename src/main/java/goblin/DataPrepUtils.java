/*
 * From topologies and word tables to derivation trees: parsing the topology, building the tree of
 * a corpus row, trimming and filling in its words, sampling the derivations of its branches under
 * the edit model, generating words, and corpus statistics.
 */
package goblin;

import goblin.DerivationTree.Derivation;
import goblin.DerivationTree.DerivationNode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import nuts.io.IO;
import nuts.lispparser.LispParser;
import nuts.math.MeasureZeroException;
import nuts.math.Sampling;
import nuts.util.Arbre;
import nuts.util.Tree;

import pepper.Corpus;
import pepper.Encodings;
import pepper.editmodel.EditParam;

public class DataPrepUtils {

	/** A tree written (a (b d e) c) or {a {b {d}{e}}{c}}: the first atom of a list is the label. */
	public static Tree<String> lisp2tree(String lisp) {
		return new LispParser(lisp.replace('{', '(').replace('}', ')')).parse();
	}

	/** The contents of the file s if there is one, else s itself. */
	public static String optionallyLoad(String s) {
		File file = new File(s);
		return file.isFile() ? IO.f2s(file) : s;
	}

	/** The derivation tree of the topology with the word of each language (null if it has none). */
	public static Arbre<DerivationNode> tree2arbre(Tree<String> topo, Map<String, String> words) {
		Arbre<DerivationNode> result = Arbre.arbre(new DerivationNode(new Taxon(topo.getLabel()), words.get(topo.getLabel())));
		for (Tree<String> child : topo.getChildren())
			result.addLeaves(tree2arbre(child, words));
		return result;
	}

	public static Arbre<DerivationNode> tree2arbre2(Tree<String> topo, Map<Taxon, String> words) {
		Taxon lang = new Taxon(topo.getLabel());
		Arbre<DerivationNode> result = Arbre.arbre(new DerivationNode(lang, words.get(lang)));
		for (Tree<String> child : topo.getChildren())
			result.addLeaves(tree2arbre2(child, words));
		return result;
	}

	/** The tree without the subtrees in which no language has a word. */
	public static Arbre<DerivationNode> trim(Arbre<DerivationNode> tree) {
		Arbre<DerivationNode> result = Arbre.arbre(tree.getContents());
		for (Arbre<DerivationNode> child : tree.getChildren())
			if (!observedLanguages(child).isEmpty())
				result.addLeaves(trim(child));
		return result;
	}

	/** The languages of the tree that have a word. */
	public static ObservationsTracker observations(Arbre<DerivationNode> tree) {
		return new ObservationsTracker(observedLanguages(tree));
	}

	private static List<Taxon> observedLanguages(Arbre<DerivationNode> tree) {
		List<Taxon> result = new ArrayList<Taxon>();
		for (Arbre<DerivationNode> node : tree.nodes())
			if (node.getContents().getWord() != null)
				result.add(node.getContents().getLanguage());
		return result;
	}

	/**
	 * Gives each node without a word the word of one of its children picked at random, or if none
	 * has one, the word of its parent.
	 */
	public static void fillInWords(Arbre<DerivationNode> tree, Random rand) {
		fillInFromChildren(tree, rand);
		for (Arbre<DerivationNode> node : tree.nodes())
			if (node.getContents().getWord() == null && !node.isRoot())
				node.setContents(new DerivationNode(node.getContents().getLanguage(), node.getParent().getContents().getWord()));
	}

	private static void fillInFromChildren(Arbre<DerivationNode> node, Random rand) {
		List<String> childWords = new ArrayList<String>();
		for (Arbre<DerivationNode> child : node.getChildren()) {
			fillInFromChildren(child, rand);
			if (child.getContents().getWord() != null)
				childWords.add(child.getContents().getWord());
		}
		if (node.getContents().getWord() == null && !childWords.isEmpty())
			node.setContents(new DerivationNode(node.getContents().getLanguage(), childWords.get(rand.nextInt(childWords.size()))));
	}

	/**
	 * A copy of the tree, whose words must all be known, in which the derivation of each word
	 * from its parent's is sampled from its posterior under the edit parameters of its language.
	 */
	public static Arbre<DerivationNode> sampleDerivationsUsingObservedSampler(Arbre<DerivationNode> tree,
			ParamsTracker params, Random rand) throws MeasureZeroException {
		Arbre<DerivationNode> result = Arbre.arbre(tree.getContents());
		sampleDerivations(tree, result, params, rand);
		return result;
	}

	private static void sampleDerivations(Arbre<DerivationNode> tree, Arbre<DerivationNode> copy, ParamsTracker params,
			Random rand) {
		String top = tree.getContents().getWord();
		for (Arbre<DerivationNode> child : tree.getChildren()) {
			DerivationNode node = child.getContents();
			if (top == null || node.getWord() == null)
				throw new RuntimeException("No word for " + (top == null ? tree.getContents() : node).toString());
			Derivation derivation = sampleDerivation(top, node.getWord(), params.getEditParam(node.getLanguage()), rand);
			sampleDerivations(child, Arbre.arbre(new DerivationNode(node.getLanguage(), node.getWord(), derivation), copy),
					params, rand);
		}
	}

	/**
	 * Draws again, one position at a time, the words of the languages that are not observed, each
	 * character among those of the tree, weighed by the probabilities under the edit parameters of
	 * the branches that touch the node (the word from its parent's, its children's from the word).
	 */
	public static void sampleUnobservedWords(Arbre<DerivationNode> tree, ObservationsTracker obs, ParamsTracker params,
			Random rand) {
		Set<Character> chars = new TreeSet<Character>();
		for (Arbre<DerivationNode> node : tree.nodes())
			for (char c : node.getContents().getWord().toCharArray())
				chars.add(c);
		for (Arbre<DerivationNode> node : tree.nodes()) {
			Taxon lang = node.getContents().getLanguage();
			if (!obs.isObserved(lang))
				for (int k = 0; k < node.getContents().getWord().length(); k++) {
					List<String> words = new ArrayList<String>();
					List<Double> prs = new ArrayList<Double>();
					for (char c : chars) {
						StringBuilder word = new StringBuilder(node.getContents().getWord());
						word.setCharAt(k, c);
						double pr = node.isRoot() ? 1 : probability(node.getParent().getContents().getWord(), word.toString(),
								params.getEditParam(lang));
						for (Arbre<DerivationNode> child : node.getChildren())
							pr *= probability(word.toString(), child.getContents().getWord(),
									params.getEditParam(child.getContents().getLanguage()));
						words.add(word.toString());
						prs.add(pr);
					}
					node.setContents(new DerivationNode(lang, words.get(Sampling.sample(rand, prs))));
				}
		}
	}

	/**
	 * Each symbol x of top is deleted, substituted, or split into x z or y x, with the weights of
	 * param in the context of its neighbours in top (the boundary at the ends). forward[i][j] is
	 * the probability that top[0, i) gives bottom[0, j); the edits are then drawn backwards.
	 */
	private static Derivation sampleDerivation(String top, String bottom, EditParam param, Random rand) {
		Encodings enc = param.getEncodings();
		int n = top.length(), m = bottom.length();
		double[][] forward = forward(top, bottom, param);
		if (forward[n][m] == 0)
			throw new MeasureZeroException("No derivation of " + bottom + " from " + top);
		int[] ancestors = new int[m];
		int j = m;
		for (int i = n - 1; i >= 0; i--) {
			int c1 = enc.phoneId2EqClassId(enc.charAt(top, i - 1)), x = enc.charAt(top, i);
			int c2 = enc.phoneId2EqClassId(enc.charAt(top, i + 1));
			List<Double> prs = new ArrayList<Double>();
			prs.add(forward[i][j] * param.deletionCost(c1, x, c2));
			prs.add(j < 1 ? 0 : forward[i][j - 1] * param.substitutionCost(c1, x, c2, enc.charAt(bottom, j - 1)));
			prs.add(j < 2 ? 0 : forward[i][j - 2]
					* param.fissionCost(c1, x, c2, enc.charAt(bottom, j - 2), enc.charAt(bottom, j - 1)));
			int nProduced = Sampling.sample(rand, prs);
			if (nProduced == 1)
				ancestors[j - 1] = i;
			if (nProduced == 2) {
				// x z keeps x first; y x keeps it second
				boolean keepsFirst = enc.charAt(bottom, j - 2) == x;
				ancestors[j - 2] = keepsFirst ? i : -1;
				ancestors[j - 1] = keepsFirst ? -1 : i;
			}
			j -= nProduced;
		}
		return new Derivation(ancestors, top, bottom);
	}

	/** The probability that param derives bottom from top, summed over the derivations. */
	private static double probability(String top, String bottom, EditParam param) {
		return forward(top, bottom, param)[top.length()][bottom.length()];
	}

	private static double[][] forward(String top, String bottom, EditParam param) {
		Encodings enc = param.getEncodings();
		int n = top.length(), m = bottom.length();
		int[] c1 = new int[n], x = new int[n], c2 = new int[n], b = new int[m];
		for (int i = 0; i < n; i++) {
			c1[i] = enc.phoneId2EqClassId(enc.charAt(top, i - 1));
			x[i] = enc.charAt(top, i);
			c2[i] = enc.phoneId2EqClassId(enc.charAt(top, i + 1));
		}
		for (int j = 0; j < m; j++)
			b[j] = enc.charAt(bottom, j);
		double[][] forward = new double[n + 1][m + 1];
		forward[0][0] = 1;
		for (int i = 0; i < n; i++)
			for (int j = 0; j <= m; j++)
				if (forward[i][j] > 0) {
					forward[i + 1][j] += forward[i][j] * param.deletionCost(c1[i], x[i], c2[i]);
					if (j + 1 <= m)
						forward[i + 1][j + 1] += forward[i][j] * param.substitutionCost(c1[i], x[i], c2[i], b[j]);
					if (j + 2 <= m)
						forward[i + 1][j + 2] += forward[i][j] * param.fissionCost(c1[i], x[i], c2[i], b[j], b[j + 1]);
				}
		return forward;
	}

	/** Words of the languages of the topology in pre-order, the root drawn from the root model. */
	public static List<String> generate(Random rand, Tree<String> topology, ParamsTracker params) {
		List<String> result = new ArrayList<String>();
		generate(topology, params.getRootPhonemeModel().sample(rand), params, result);
		return result;
	}

	private static void generate(Tree<String> topology, String word, ParamsTracker params, List<String> result) {
		result.add(word);
		for (Tree<String> child : topology.getChildren())
			generate(child, EditParam.generate(word, params.getEditParam(new Taxon(child.getLabel()))), params, result);
	}

	/** The characters of the words of the row that are not in known. */
	public static Set<Character> unknownCharacters(Corpus corpus, int row, Set<Character> known) {
		Set<Character> result = new HashSet<Character>();
		for (String word : corpus.getWords(row).values())
			for (char c : word.toCharArray())
				if (!known.contains(c))
					result.add(c);
		return result;
	}

	public static Set<Character> unknownCharacters(Corpus corpus, Set<Character> known) {
		Set<Character> result = new HashSet<Character>();
		for (int row = 0; row < corpus.getNWords(); row++)
			result.addAll(unknownCharacters(corpus, row, known));
		return result;
	}

	/** The number of rows without unknown characters. */
	public static int nValidRows(Corpus corpus, Set<Character> known) {
		int result = 0;
		for (int row = 0; row < corpus.getNWords(); row++)
			if (unknownCharacters(corpus, row, known).isEmpty())
				result++;
		return result;
	}

	/** Whether the row has a word of lang and at least one other word. */
	public static boolean isValidForHeldout(Corpus corpus, int row, String lang) {
		Map<String, String> words = corpus.getWords(row);
		return words.containsKey(lang) && words.size() > 1;
	}

	public static int nValidHeldoutRows(Corpus corpus, String lang, Set<Character> known) {
		int result = 0;
		for (int row = 0; row < corpus.getNWords(); row++)
			if (unknownCharacters(corpus, row, known).isEmpty() && isValidForHeldout(corpus, row, lang))
				result++;
		return result;
	}

	/** The tree of the languages of a derivation tree. */
	public static Arbre<Taxon> arbreDeriv2Lang(Arbre<DerivationNode> tree) {
		Arbre<Taxon> result = Arbre.arbre(tree.getContents().getLanguage());
		for (Arbre<DerivationNode> child : tree.getChildren())
			result.addLeaves(arbreDeriv2Lang(child));
		return result;
	}
}
