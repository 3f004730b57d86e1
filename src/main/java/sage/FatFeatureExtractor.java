/*
 * Features of a choice in a fat context: those of the HL choice it extends, and, except for root
 * choices, the outcome with each neighbouring phone (the parent phones on either side and the
 * phone before the previous one) and whether the outcome is a phone, with the current insertion
 * and deletion run lengths.
 */
package sage;

import fig.basic.Option;

import goblin.HLFeatureExtractor;
import goblin.HLParams.ChoiceType;
import goblin.HLParams.HLContext;
import goblin.HLParams.HLOutcome;

import nuts.maxent.FeatureExtractor;
import nuts.maxent.LabeledInstance;
import nuts.util.Counter;

import pepper.Encodings;

public class FatFeatureExtractor implements FeatureExtractor<LabeledInstance<FatContext, HLOutcome>, Object> {
  private static final long serialVersionUID = 1L;

  @Option(gloss = "Use only features shared by all languages")
  public boolean ignoreLanguages = false;

  private final HLFeatureExtractor baseExtractor;

  public FatFeatureExtractor(HLFeatureExtractor baseExtractor) {
    this.baseExtractor = baseExtractor;
  }

  /** The lower ends of the buckets run lengths fall in: 0, 1, 2-3, 4-7 and 8 or more. */
  public static int[] granularities() {
    return new int[] {0, 1, 2, 4, 8};
  }

  @Override
  public Counter<Object> extractFeatures(LabeledInstance<FatContext, HLOutcome> instance) {
    FatContext context = instance.getInput();
    HLContext base = context.base;
    Counter<Object> result = baseExtractor.extractFeatures(new LabeledInstance<HLContext, HLOutcome>(instance.getLabel(), base));
    if (base.type == ChoiceType.ROOT) return result;
    Encodings enc = base.getEncodings();
    int outcome = instance.getLabel().outcome;
    String out = "|o=" + HLFeatureExtractor.phone(enc, outcome);
    String kind = "|o=" + (outcome == enc.getNumberOfPhonemes() ? "*" : "phone");
    add(result, base, "|ins=" + context.insLength + kind);
    add(result, base, "|del=" + context.delLength + kind);
    add(result, base, "|topPrev=" + HLFeatureExtractor.phone(enc, context.topPrev) + out);
    add(result, base, "|topNext=" + HLFeatureExtractor.phone(enc, context.topNext) + out);
    add(result, base, "|prev2=" + HLFeatureExtractor.phone(enc, context.botPrevPrev) + out);
    return result;
  }

  private void add(Counter<Object> features, HLContext base, String feature) {
    features.incrementCount(base.type + feature, 1.0);
    if (!ignoreLanguages) features.incrementCount(base.lang + "|" + base.type + feature, 1.0);
  }

  @Override
  public double regularizationFactor(Object feature) {
    return 1.0;
  }
}
