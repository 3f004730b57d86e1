/*
 * Features of a choice of the HL model: the outcome alone, with the parent phone at hand, with
 * the previous phone of the new word, and whether a substitution keeps the parent phone. Each
 * feature also gets a copy for the language unless languages are ignored. The outcome numPhonemes
 * (deletion or stop) is written '*'.
 */
package goblin;

import fig.basic.Option;

import goblin.HLParams.ChoiceType;
import goblin.HLParams.HLContext;
import goblin.HLParams.HLOutcome;

import java.util.SortedSet;
import java.util.TreeSet;

import nuts.maxent.FeatureExtractor;
import nuts.maxent.LabeledInstance;
import nuts.util.Counter;
import nuts.util.MathUtils;

import pepper.Encodings;

import sage.FatFeatureExtractor;

public class HLFeatureExtractor implements FeatureExtractor<LabeledInstance<HLContext, HLOutcome>, Object> {
	private static final long serialVersionUID = 1L;

	@Option(gloss = "Use only features shared by all languages")
	public boolean ignoreLanguages = false;

	/** The fat extractor's own features follow this extractor's setting. */
	public void setIgnoreLanguages(FatFeatureExtractor fatExtractor) {
		fatExtractor.ignoreLanguages = ignoreLanguages;
	}

	@Override
	public Counter<Object> extractFeatures(LabeledInstance<HLContext, HLOutcome> instance) {
		HLContext context = instance.getInput();
		Encodings enc = context.getEncodings();
		int outcome = instance.getLabel().outcome;
		String out = "|o=" + phone(enc, outcome);
		Counter<Object> result = new Counter<Object>();
		add(result, context.lang, context.type + out);
		add(result, context.lang, context.type + "|top=" + phone(enc, context.top) + out);
		add(result, context.lang, context.type + "|prev=" + phone(enc, context.prev) + out);
		if (context.type == ChoiceType.SUBDEL && outcome == context.top)
			add(result, context.lang, context.type + "|same");
		return result;
	}

	/** Adds the feature, and its copy for the language unless languages are ignored. */
	private void add(Counter<Object> features, Taxon lang, String feature) {
		features.incrementCount(feature, 1.0);
		if (!ignoreLanguages) features.incrementCount(lang + "|" + feature, 1.0);
	}

	public static String phone(Encodings enc, int id) {
		return id == enc.getNumberOfPhonemes() ? "*" : "" + enc.phoneId2Char(id);
	}

	@Override
	public double regularizationFactor(Object feature) {
		return 1.0;
	}

	/** A root phone is any phone, the boundary ending the word; other choices give an ordinary phone or numPhonemes. */
	public static SortedSet<HLOutcome> outcomes(ChoiceType type, Encodings enc) {
		SortedSet<HLOutcome> result = new TreeSet<HLOutcome>();
		for (int i = 0; i < enc.getBoundaryPhoneId(); i++)
			result.add(new HLOutcome(i));
		result.add(new HLOutcome(type == ChoiceType.ROOT ? enc.getBoundaryPhoneId() : enc.getNumberOfPhonemes()));
		return result;
	}

	/** log P(outcome | context) under a log-linear model with these weights, for each outcome of the support. */
	public static <C> double[] logProbs(FeatureExtractor<LabeledInstance<C, HLOutcome>, Object> extractor,
			Counter<Object> weights, C context, SortedSet<HLOutcome> support) {
		double[] result = new double[support.size()];
		int i = 0;
		for (HLOutcome outcome : support) {
			Counter<Object> features = extractor.extractFeatures(new LabeledInstance<C, HLOutcome>(outcome, context));
			double score = 0;
			for (Object feature : features)
				score += features.getCount(feature) * weights.getCount(feature);
			result[i++] = score;
		}
		double logNorm = MathUtils.logSum(result);
		for (i = 0; i < result.length; i++)
			result[i] -= logNorm;
		return result;
	}
}
