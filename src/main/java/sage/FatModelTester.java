/*
 * Checks that a FatLikelihoodModel can be re-estimated from data it generated itself. A gold model
 * built from saved weights drives a FatGenerator, and the sufficient statistics of each generated
 * tree are added to a running count. After every evalInterval trees, a fresh model is fitted to
 * the totals and compared with the gold model on a fixed evaluation set. run must build the gold
 * model and generator before createEvaluation, which samples from them.
 */
package sage;

import fig.basic.LogInfo;
import fig.basic.Option;
import fig.exec.Execution;

import goblin.CognateId;
import goblin.DerivationTree.DerivationNode;
import goblin.HLFeatureExtractor;
import goblin.HLParams;
import goblin.HLParams.HLOutcome;
import goblin.HLParamsLoader;
import goblin.HLParamsUpdater;
import goblin.TreeSamplers.AncestryMCMCKernelOptions;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import ma.MultiAlignment;

import nuts.lispparser.LispParser;
import nuts.math.MeasureZeroException;
import nuts.math.RejectionSampler;
import nuts.maxent.LabeledInstance;
import nuts.maxent.MaxentClassifier.MaxentOptions;
import nuts.util.Arbre;
import nuts.util.Counter;
import nuts.util.Tree;

import pepper.Encodings;

import sage.LikelihoodModel.FatLikelihoodModel;

public class FatModelTester implements Runnable {

  @Option
  public String goldParams;

  @Option
  public String tree = "(a b c)";

  @Option
  public int nTrees = 100000;

  /**
   * Shared by createEvaluation and the training loop, so the evaluation trees use up draws before
   * the first training tree is generated.
   */
  @Option
  public Random generationRandom = new Random(1);

  @Option
  public Random samplingRandom = new Random(1);

  @Option
  public int nEval = 100;

  @Option
  public int constructionEvalIters = 1000;

  @Option
  public int evalInterval = 1000;

  @Option
  public boolean doSample = true;
  
  @Option
  public boolean doAlignSample = false;

  /**
   * Static so that main can hand these option objects to Execution under the prefixes bfe, fe, so,
   * pr and rs before run uses them.
   */
  private static HLFeatureExtractor baseExtractor = new HLFeatureExtractor();

  private static FatFeatureExtractor extractor = new FatFeatureExtractor(baseExtractor);

  private static AncestryMCMCKernelOptions so = new AncestryMCMCKernelOptions();

  private static HLParamsLoader proposalParamsLoader = new HLParamsLoader();

  private static RejectionSampler<Arbre<DerivationNode>> rs = new RejectionSampler<Arbre<DerivationNode>>();

  private Encodings enc = Encodings.proteinEncodings(true);

  private MaxentOptions<Object> lbfgso = new MaxentOptions<Object>();

  private FatGenerator generator;

  private Tree<String> topo;

  private HLParams proposal;

  private FatLikelihoodModel goldModel;

  private Set<LabeledInstance<FatContext, HLOutcome>> evaluation;

  public static void main(String[] args) {
    Execution.run(args, new FatModelTester(), "bfe", baseExtractor, "fe", extractor, "so", so,
        "pr", proposalParamsLoader, "rs", rs);
  }

  @Override
  public void run() {
    try {
      Counter<Object> goldWeights =
          HLParamsUpdater.restoreCounter(goldParams);
      Encodings.registerEncodings(enc);
      baseExtractor.setIgnoreLanguages(extractor);
      proposalParamsLoader.setFeatureExtractor(baseExtractor);
      proposal = proposalParamsLoader.getParams();
      goldModel =
          new FatLikelihoodModel(enc, extractor, lbfgso, goldWeights,
              new Counter<Object>());
      generator = new FatGenerator(goldModel);
      topo = new LispParser(tree).parse();
      evaluation = createEvaluation();
      // Counts accumulate over all trees, so each evaluation fits on every tree generated so far
      // and not only on the latest interval.
      Counter<LabeledInstance<FatContext, HLOutcome>> suffStats
          = new Counter<LabeledInstance<FatContext, HLOutcome>>();
      for (int i = 0; i < nTrees; i++) {
        Arbre<DerivationNode> cTree =
            generator.generate(topo, generationRandom, CognateId.dummy);
        if (doSample) cTree = sample(cTree);
        if (doAlignSample) {
          throw new RuntimeException();
        }
        FatFeatureExtractor extractor = FatModelTester.extractor;
        FatContext.addSuffStats(suffStats, cTree, FatFeatureExtractor.granularities(), enc,
            CognateId.dummy);
        // Example: with nTrees 100000 and evalInterval 1000, evaluation runs after trees 1000,
        // 2000 and so on up to 100000, which makes 100 evaluations.
        if ((i + 1) % evalInterval == 0) eval(suffStats);
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  /**
   * Fits a new model from scratch on the cumulative counts, then logs for each evaluation instance
   * its gold probability, its estimated probability and the absolute difference between them.
   */
  private void eval(Counter<LabeledInstance<FatContext, HLOutcome>> suffStats) {
    LogInfo.track("Evaluating", true);
    FatLikelihoodModel estimated = new FatLikelihoodModel(enc, extractor, lbfgso);
    estimated.update(suffStats);
    LogInfo.logs("Stat\tGold\tEstimated\tDelta");
    for (LabeledInstance<FatContext, HLOutcome> stat : evaluation) {
      String cString = "";
      cString += stat + "\t";
      double g = Math.exp(goldModel.logLikelihood(stat));
      double e = Math.exp(estimated.logLikelihood(stat));
      cString += g + "\t";
      cString += e + "\t";
      cString += Math.abs(g - e) + "\n";
      LogInfo.logs(cString);
    }
    LogInfo.end_track();
  }

  private Arbre<DerivationNode> sample(Arbre<DerivationNode> arbre)
      throws MeasureZeroException {
    throw new RuntimeException();
  }

  private Set<LabeledInstance<FatContext, HLOutcome>> createEvaluation() {
    Counter<LabeledInstance<FatContext, HLOutcome>> all = new Counter<LabeledInstance<FatContext, HLOutcome>>();
    Set<LabeledInstance<FatContext, HLOutcome>> result = new HashSet<LabeledInstance<FatContext, HLOutcome>>();
    for (int i = 0; i < constructionEvalIters; i++) {
      Arbre<DerivationNode> generated =
          generator.generate(topo, generationRandom, CognateId.dummy);
      // Prints the induced multiple alignment of each construction tree to standard output.
      System.out.println(MultiAlignment.fullInducedMultiAlignment(generated));
      Counter<LabeledInstance<FatContext, HLOutcome>> current =
          new Counter<LabeledInstance<FatContext, HLOutcome>>();
      FatContext.addSuffStats(current, generated, FatFeatureExtractor.granularities(), enc,
          CognateId.dummy);
      // Only statistics accepted by FatContext.isLongIns are kept, with their counts summed across
      // all construction trees.
      for (LabeledInstance<FatContext, HLOutcome> stat : current.keySet())
        if (FatContext.isLongIns(stat) || FatContext.isLongIns(stat))
          all.incrementCount(stat, current.getCount(stat));
    }
    // The set holds the first nEval statistics in the counter's iteration order, not the most
    // frequent ones; fewer are kept if fewer were seen.
    int n = 0;
    for (LabeledInstance<FatContext, HLOutcome> stat : all)
      if (n++ < nEval) result.add(stat);
    return result;
  }

}
