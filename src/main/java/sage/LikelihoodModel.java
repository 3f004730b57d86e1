/*
 * A model scoring the derivations of a cognate tree inside the windows of its lineage.
 */
package sage;

import goblin.CognateId;
import goblin.DerivationTree.LineagedNode;
import goblin.HLFeatureExtractor;
import goblin.HLParams.HLOutcome;

import java.util.SortedSet;

import nuts.maxent.BaseMeasures;
import nuts.maxent.LabeledInstance;
import nuts.maxent.MaxentClassifier;
import nuts.maxent.MaxentClassifier.MaxentOptions;
import nuts.util.Arbre;
import nuts.util.Counter;

import pepper.Encodings;

public interface LikelihoodModel {
  double partialLogLikelihood(Arbre<LineagedNode> tree, CognateId id);

  /**
   * A log-linear model of each choice given its fat context, over the outcomes that choice allows.
   * It starts from the given feature weights and is refitted by maximum entropy on counts of
   * choices.
   */
  public static class FatLikelihoodModel {
    private final Encodings enc;
    private final FatFeatureExtractor extractor;
    private final Counter<Object> weights;
    private MaxentClassifier<FatContext, HLOutcome, Object> classifier = null;

    public FatLikelihoodModel(Encodings enc, FatFeatureExtractor extractor, MaxentOptions<Object> options) {
      this(enc, extractor, options, new Counter<Object>(), new Counter<Object>());
    }

    /** Counts of choices, when there are any, are fitted at once. */
    public FatLikelihoodModel(Encodings enc, FatFeatureExtractor extractor, MaxentOptions<Object> options,
        Counter<Object> weights, Counter<Object> suffStats) {
      this.enc = enc;
      this.extractor = extractor;
      this.weights = weights;
      if (!suffStats.keySet().isEmpty()) update(suffStats);
    }

    public Encodings getEncodings() {
      return enc;
    }

    public SortedSet<HLOutcome> outcomes(FatContext context) {
      return HLFeatureExtractor.outcomes(context.base.type, enc);
    }

    /** Fits the model to the counts of choices, each a LabeledInstance of an outcome and its FatContext. */
    @SuppressWarnings("unchecked")
    public void update(Counter<?> suffStats) {
      Counter<Object> counts = (Counter<Object>) suffStats;
      Counter<LabeledInstance<FatContext, HLOutcome>> data = new Counter<LabeledInstance<FatContext, HLOutcome>>();
      for (Object stat : counts.keySet())
        data.incrementCount((LabeledInstance<FatContext, HLOutcome>) stat, counts.getCount(stat));
      BaseMeasures<FatContext, HLOutcome> support = new BaseMeasures<FatContext, HLOutcome>() {
        private static final long serialVersionUID = 1L;

        @Override
        public SortedSet<HLOutcome> support(FatContext context) {
          return outcomes(context);
        }
      };
      classifier = MaxentClassifier.learnMaxentClassifier(support, data, extractor);
    }

    public double logLikelihood(LabeledInstance<FatContext, HLOutcome> stat) {
      FatContext context = stat.getInput();
      SortedSet<HLOutcome> support = outcomes(context);
      double[] logPrs = classifier == null ? HLFeatureExtractor.logProbs(extractor, weights, context, support)
          : classifier.logProb(context);
      return logPrs[support.headSet(stat.getLabel()).size()];
    }
  }
}
