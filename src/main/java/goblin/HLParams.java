/*
 * A context-dependent edit model, one table of choices per language. A root word is drawn phone
 * by phone (ROOT choices), ending when the boundary is drawn. A word evolves from its parent's
 * left to right: before the first parent character and after each kept one, INS choices insert
 * phones until the stop outcome; each parent character then meets a SUBDEL choice, which gives its
 * substitute or deletes it. A choice depends on the language, the previous phone of the new word
 * and the parent phone at hand (the boundary outside the words). The outcome numPhonemes means
 * deletion for SUBDEL and stop for INS.
 */
package goblin;

import goblin.DerivationTree.DerivationNode;
import goblin.DerivationTree.LineagedNode;
import goblin.DerivationTree.Window;

import java.io.Serializable;
import java.util.Map;
import java.util.Random;

import ma.AffineGapAlignmentSampler;
import ma.AffineGapAlignmentSampler.GapAlignmentParams;
import ma.AffineGapAlignmentSampler.State;

import nuts.math.MeasureZeroException;
import nuts.maxent.LabeledInstance;
import nuts.util.Arbre;
import nuts.util.Counter;

import pepper.Encodings;

import sage.LikelihoodModel;

public class HLParams implements LikelihoodModel, Serializable {
	private static final long serialVersionUID = 1L;

	public enum ChoiceType { ROOT, SUBDEL, INS }

	public static class HLContext implements Serializable {
		private static final long serialVersionUID = 1L;
		public final Taxon lang;
		public final ChoiceType type;
		/** Phone ids of the previous phone of the new word and of the parent phone at hand. */
		public final int prev, top;
		private final Encodings enc;

		/** A choice of a root word, whose parent phone is the boundary. */
		public HLContext(Taxon lang, Encodings enc, int prevBottomPhone) {
			this(lang, enc, ChoiceType.ROOT, prevBottomPhone, enc.getBoundaryPhoneId());
		}

		public HLContext(Taxon lang, Encodings enc, ChoiceType type, int prev, int top) {
			this.lang = lang;
			this.enc = enc;
			this.type = type;
			this.prev = prev;
			this.top = top;
		}

		public Encodings getEncodings() {
			return enc;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof HLContext)) return false;
			HLContext other = (HLContext) o;
			return lang.equals(other.lang) && type == other.type && prev == other.prev && top == other.top;
		}

		@Override
		public int hashCode() {
			return ((lang.hashCode() * 31 + type.hashCode()) * 31 + prev) * 31 + top;
		}

		@Override
		public String toString() {
			return lang + "," + type + ",prev=" + enc.phoneId2Char(prev) + ",top=" + enc.phoneId2Char(top);
		}
	}

	public static class HLOutcome implements Comparable<HLOutcome>, Serializable {
		private static final long serialVersionUID = 1L;
		public final int outcome;

		public HLOutcome(int outcome) {
			this.outcome = outcome;
		}

		@Override
		public int compareTo(HLOutcome o) {
			return Integer.compare(outcome, o.outcome);
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof HLOutcome && ((HLOutcome) o).outcome == outcome;
		}

		@Override
		public int hashCode() {
			return outcome;
		}

		@Override
		public String toString() {
			return "" + outcome;
		}
	}

	/** The probabilities of the outcomes of each context of one language, as pair HMM weights. */
	public static class HLBranchParams implements GapAlignmentParams {
		private static final long serialVersionUID = 1L;
		private final Taxon lang;
		private final Encodings enc;
		private final Counter<LabeledInstance<HLContext, HLOutcome>> prs;

		public HLBranchParams(Taxon lang, Encodings enc, Counter<LabeledInstance<HLContext, HLOutcome>> prs) {
			this.lang = lang;
			this.enc = enc;
			this.prs = prs;
		}

		private double logPr(ChoiceType type, String bot, int j, String top, int topPosition, int outcome) {
			HLContext context = new HLContext(lang, enc, type, enc.charAt(bot, j - 1), enc.charAt(top, topPosition));
			return Math.log(prs.getCount(new LabeledInstance<HLContext, HLOutcome>(new HLOutcome(outcome), context)));
		}

		/** No insertion follows a deletion; any other step out of a match or insertion first stops the insertions. */
		@Override
		public double logWeight(State from, State to, String top, int i, String bot, int j) {
			int stop = enc.getNumberOfPhonemes();
			double result = 0;
			if (to == State.INSERT)
				return from == State.DELETE ? Double.NEGATIVE_INFINITY
						: logPr(ChoiceType.INS, bot, j, top, i - 1, enc.char2PhoneId(bot.charAt(j)));
			if (from != State.DELETE)
				result += logPr(ChoiceType.INS, bot, j, top, i - 1, stop);
			if (to == State.MATCH)
				result += logPr(ChoiceType.SUBDEL, bot, j, top, i, enc.char2PhoneId(bot.charAt(j)));
			if (to == State.DELETE)
				result += logPr(ChoiceType.SUBDEL, bot, j, top, i, stop);
			return result;
		}
	}

	private final Map<Taxon, HLBranchParams> branchParams;

	public HLParams(Map<Taxon, HLBranchParams> branchParams) {
		this.branchParams = branchParams;
	}

	public Map<Taxon, HLBranchParams> getBranchParams() {
		return branchParams;
	}

	/** The log-likelihood of the derivations between the windows of each language and its parent. */
	@Override
	public double partialLogLikelihood(Arbre<LineagedNode> tree, CognateId id) {
		double result = 0;
		for (Arbre<LineagedNode> node : tree.nodes()) {
			DerivationNode contents = node.getContents().getDerivationNode();
			if (node.isRoot() || contents.getDerivation() == null) continue;
			Window top = node.getParent().getContents().getWindow(), bot = node.getContents().getWindow();
			int[] ancestors = new int[bot.end - bot.start];
			for (int j = 0; j < ancestors.length; j++) {
				int a = contents.getDerivation().getAncestors()[bot.start + j];
				ancestors[j] = a >= top.start && a < top.end ? a - top.start : -1;
			}
			result += AffineGapAlignmentSampler.logLikelihood(contents.getDerivation().getTop().substring(top.start, top.end),
					contents.getWord().substring(bot.start, bot.end), ancestors, branchParams.get(contents.getLanguage()));
		}
		return result;
	}

	/** A copy of the tree, whose words must all be known, with each alignment drawn from its posterior. */
	public Arbre<DerivationNode> resampleAlignments(Arbre<DerivationNode> tree, Random rand) throws MeasureZeroException {
		return AffineGapAlignmentSampler.resampleAlignments(tree, branchParams, rand);
	}
}
