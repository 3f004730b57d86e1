/*
 * Builds HL parameters for the given languages from feature weights: in each context of a
 * language, the outcome probabilities of the log-linear model of the feature extractor.
 */
package goblin;

import fig.basic.Option;

import goblin.HLParams.ChoiceType;
import goblin.HLParams.HLBranchParams;
import goblin.HLParams.HLContext;
import goblin.HLParams.HLOutcome;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import nuts.maxent.LabeledInstance;
import nuts.util.Counter;

import pepper.Encodings;

/**
 * Turns feature weights into per-language probability tables; setFeatureExtractor must be called
 * before getParams, whose log-linear scores come from that extractor.
 */
public class HLParamsLoader {

	/**
	 * With no path every weight is zero, so each score is zero and each of the boundaryId+1
	 * outcomes of a context gets probability 1/(boundaryId+1).
	 */
	@Option(gloss = "Serialized feature weights; none gives uniform choices")
	public String paramsPath = null;

	@Option(gloss = "Languages to build parameters for")
	public List<String> langs = new ArrayList<String>();

	private HLFeatureExtractor featureExtractor;

	public void setFeatureExtractor(HLFeatureExtractor featureExtractor) {
		this.featureExtractor = featureExtractor;
	}

	public HLParams getParams() throws IOException {
		Encodings enc = Encodings.getEncoding(Encodings.encodingsType);
		Counter<Object> weights = paramsPath == null ? new Counter<Object>() : HLParamsUpdater.restoreCounter(paramsPath);
		Map<Taxon, HLBranchParams> branchParams = new HashMap<Taxon, HLBranchParams>();
		for (String langName : langs) {
			Taxon lang = new Taxon(langName);
			Counter<LabeledInstance<HLContext, HLOutcome>> prs = new Counter<LabeledInstance<HLContext, HLOutcome>>();
			// Only SUBDEL and INS contexts are filled, over every pair of prev and top phone ids
			// below numPhonemes; these are the choice types HLBranchParams looks up.
			for (ChoiceType type : new ChoiceType[] {ChoiceType.SUBDEL, ChoiceType.INS})
				for (int prev = 0; prev < enc.getNumberOfPhonemes(); prev++)
					for (int top = 0; top < enc.getNumberOfPhonemes(); top++) {
						HLContext context = new HLContext(lang, enc, type, prev, top);
						SortedSet<HLOutcome> outcomes = HLFeatureExtractor.outcomes(type, enc);
						double[] logPrs = HLFeatureExtractor.logProbs(featureExtractor, weights, context, outcomes);
						int i = 0;
						for (HLOutcome outcome : outcomes)
							prs.setCount(new LabeledInstance<HLContext, HLOutcome>(outcome, context), Math.exp(logPrs[i++]));
					}
			// Taxon compares by name, so a name listed twice replaces its earlier table with an
			// identical one.
			branchParams.put(lang, new HLBranchParams(lang, enc, prs));
		}
		return new HLParams(branchParams);
	}
}
