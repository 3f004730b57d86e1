/*
 * MCMC over the ancestry of a cognate tree (the internal words and the alignments between
 * neighbouring words), and the processors its samples are handed to.
 */
package goblin;

import static fig.prob.SampleUtils.sampleMultinomial;

import fig.basic.NumUtils;

import goblin.DerivationTree.Derivation;
import goblin.DerivationTree.DerivationNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import ma.AffineGapAlignmentSampler;
import ma.AffineGapAlignmentSampler.GapAlignmentParams;

import nuts.math.MeasureZeroException;
import nuts.util.Arbre;

public class TreeSamplers {
	public static class AncestryMCMCKernelOptions {
	}

	public interface SampleProcessor {
		void process(Arbre<DerivationNode> currentSample, double score, CognateId id);
	}

	public static class ForkedSampleProcessor implements SampleProcessor {
		public final List<SampleProcessor> processors = new ArrayList<SampleProcessor>();

		@Override
		public void process(Arbre<DerivationNode> currentSample, double score, CognateId id) {
			for (SampleProcessor processor : processors)
				processor.process(currentSample, score, id);
		}
	}

	/**
	 * One Gibbs sweep: each alignment is drawn from its posterior given the words, then each
	 * character of each internal word from its conditional given the alignments and the other
	 * words, among the characters found in the tree.
	 */
	public static Arbre<DerivationNode> ancestrySweep(Arbre<DerivationNode> tree,
			Map<Taxon, ? extends GapAlignmentParams> params, Random rand) throws MeasureZeroException {
		Arbre<DerivationNode> result = AffineGapAlignmentSampler.resampleAlignments(tree, params, rand);
		Set<Character> chars = new TreeSet<Character>();
		for (Arbre<DerivationNode> node : result.nodes())
			for (char c : node.getContents().getWord().toCharArray())
				chars.add(c);
		for (Arbre<DerivationNode> node : result.nodes())
			if (!node.getChildren().isEmpty())
				for (int k = 0; k < node.getContents().getWord().length(); k++) {
					StringBuilder word = new StringBuilder(node.getContents().getWord());
					List<String> words = new ArrayList<String>();
					double[] weights = new double[chars.size()];
					for (char c : chars) {
						word.setCharAt(k, c);
						setWord(node, word.toString());
						weights[words.size()] = node.isRoot() ? 0 : branchLogLikelihood(node, params);
						for (Arbre<DerivationNode> child : node.getChildren())
							weights[words.size()] += branchLogLikelihood(child, params);
						words.add(word.toString());
					}
					if (!NumUtils.expNormalize(weights))
						throw new MeasureZeroException("No character fits position " + k + " of " + node.getContents());
					setWord(node, words.get(sampleMultinomial(rand, weights)));
				}
		return result;
	}

	/** The log-likelihood of the derivations of the tree. */
	public static double logLikelihood(Arbre<DerivationNode> tree, Map<Taxon, ? extends GapAlignmentParams> params) {
		double result = 0;
		for (Arbre<DerivationNode> node : tree.nodes())
			if (!node.isRoot())
				result += branchLogLikelihood(node, params);
		return result;
	}

	private static double branchLogLikelihood(Arbre<DerivationNode> node, Map<Taxon, ? extends GapAlignmentParams> params) {
		Derivation d = node.getContents().getDerivation();
		return AffineGapAlignmentSampler.logLikelihood(d.getTop(), d.getCurrentWord(), d.getAncestors(),
				params.get(node.getContents().getLanguage()));
	}

	/** Gives the node a new word with the same alignments to its parent and children. */
	private static void setWord(Arbre<DerivationNode> node, String word) {
		DerivationNode contents = node.getContents();
		Derivation d = contents.getDerivation();
		node.setContents(new DerivationNode(contents.getLanguage(), word,
				d == null ? null : new Derivation(d.getAncestors(), d.getTop(), word)));
		for (Arbre<DerivationNode> child : node.getChildren()) {
			DerivationNode c = child.getContents();
			child.setContents(new DerivationNode(c.getLanguage(), c.getWord(),
					new Derivation(c.getDerivation().getAncestors(), word, c.getWord())));
		}
	}
}
