/*
 * Metropolis-Hastings proposal that redraws the alignment on one branch of a derivation tree,
 * between a language and its parent, inside the windows recorded in a lineaged tree. Each draw
 * copies the initial tree and samples a new partial derivation with an affine-gap sampler. That
 * sampler uses the proposal's branch parameters for the language, and the result is spliced into
 * the full derivation. The static next methods sweep every non-root language in turn, each feeding
 * its result to the next. In annealing mode they can instead keep the best of several draws.
 */
package sage;

import static goblin.DerivationTree.derivation;
import static goblin.DerivationTree.findLineagedNodeByLangName;
import static goblin.DerivationTree.findNodeByLangName;
import static goblin.DerivationTree.fullLineage;
import static nuts.math.Sampling.metropolisHastingsStep;
import static nuts.util.Arbre.arbre;

import fig.basic.IOUtils;

import goblin.CognateId;
import goblin.DerivationTree.Derivation;
import goblin.DerivationTree.DerivationNode;
import goblin.DerivationTree.LineagedNode;
import goblin.DerivationTree.Window;
import goblin.HLParams;
import goblin.LineageSampler.LongGapAlignmentSamplerAdaptor;
import goblin.Taxon;

import java.io.ObjectOutputStream;
import java.util.Random;

import ma.AffineGapAlignmentSampler;

import nuts.math.MeasureZeroException;
import nuts.math.Sampling.Proposal;
import nuts.util.Arbre;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;

public class GlobalAlignmentSampler
    implements Proposal<Arbre<DerivationNode>> {

  private final double nRejectAnneal;

  private final boolean rejAnneal;

  private final HLParams proposal;

  private final LikelihoodModel model;

  private final Arbre<LineagedNode> initial;

  private Arbre<LineagedNode> cSample;

  private final Taxon botLang;

  private final AffineGapAlignmentSampler affineGapAlignSampler;

  private final Random rand;

  private final Derivation initialDerivation;

  private final Window topWindow;

  private final Window botWindow;

  private final CognateId id;

  private double _initialLogRatio = Double.NaN;

  public boolean usePairedModel() {
    // The model counts as a separate target only when it is non-null and a different object from
    // the proposal; otherwise every proposal is accepted.
    return model != null && proposal != model;
  }

  private GlobalAlignmentSampler(Taxon botLang, Arbre<LineagedNode> initial,
      LikelihoodModel model,
      HLParams proposal, Random rand, boolean rejAnneal, int nRejectAnneal, CognateId id) {
    this.rejAnneal = rejAnneal;
    this.nRejectAnneal = nRejectAnneal;
    this.botLang = botLang;
    this.initial = initial.root();
    this.model = model;
    this.proposal = proposal;
    this.rand = rand;
    this.id = id;
    Arbre<LineagedNode> node = findLineagedNodeByLangName(initial, botLang);
    initialDerivation = node.getContents().getDerivationNode().getDerivation();
    botWindow = node.getContents().getWindow();
    topWindow = node.getParent().getContents().getWindow();
    affineGapAlignSampler =
        AffineGapAlignmentSampler.<HLParams.HLBranchParams> createHLAlignmentSampler(topWindow,
            botWindow, initialDerivation, proposal.getBranchParams().get(botLang));
  }

  // Cached log ratio of proposal to model on the initial state
  private double initialLogRatio() {
    // NaN serves as the not-yet-computed marker, so a ratio that is itself NaN is recomputed on
    // every call.
    if (rejAnneal || !usePairedModel()) return Double.NaN;
    if (!Double.isNaN(_initialLogRatio)) return _initialLogRatio;
    _initialLogRatio =
        proposal.partialLogLikelihood(initial, id) - model.partialLogLikelihood(initial, id);
    return _initialLogRatio;
  }

  @Override
  public double mhRatio() {
    if (rejAnneal || !usePairedModel()) return 1;
    // Independence-sampler ratio: target over proposal at the new state, times proposal over
    // target at the initial state, in log space. For example, a log ratio of -0.7 gives acceptance
    // of about 0.50, and any positive value is capped at 1.
    double logRatio = initialLogRatio()
        + model.partialLogLikelihood(cSample, id) - proposal.partialLogLikelihood(cSample, id);
    return Math.min(1, Math.exp(logRatio));
  }

  private Arbre<LineagedNode> _sample() throws MeasureZeroException {
    // Every draw starts again from a copy of the initial tree, so successive draws are independent
    // and only the last one stays in cSample.
    cSample = initial.copy();
    Arbre<LineagedNode> node = findLineagedNodeByLangName(cSample, botLang);
    Derivation newPartialDerivation = affineGapAlignSampler.sample(rand);
    Derivation newFullDerivation =
        LongGapAlignmentSamplerAdaptor.replaceDerivation(initialDerivation, topWindow, botWindow,
            newPartialDerivation);
    node.setContents(new LineagedNode(new DerivationNode(botLang, node.getContents()
        .getDerivationNode().getWord(), newFullDerivation), botWindow));
    return cSample;
  }

  @Override
  public Arbre<DerivationNode> proposed() {
    try {
      return derivation(rejAnneal ? rejectAnneal() : _sample());
    } catch (Exception e) {
      e.printStackTrace();
      // After a failure the affine-gap sampler is written to a file named from "core-" and the
      // current time. The proposal then redraws all alignments of the last sample.
      try {
        ObjectOutputStream oos = IOUtils.openBinOut("core-" + System.currentTimeMillis());
        oos.writeObject(affineGapAlignSampler);
        oos.close();
      } catch (Exception e2) {
        e2.printStackTrace();
      }
      try {
        return proposal.resampleAlignments(derivation(cSample), rand);
      } catch (MeasureZeroException e1) {
        throw new RuntimeException(e1);
      }
    }
  }

  private Arbre<LineagedNode> rejectAnneal() throws MeasureZeroException {
    // Keeps the draw with the highest partial log-likelihood, under the target if paired and under
    // the proposal otherwise; with nRejectAnneal at zero or below, no draw is made and null is
    // returned.
    LikelihoodModel llm = usePairedModel() ? model : proposal;
    double max = Double.NEGATIVE_INFINITY;
    Arbre<LineagedNode> argmax = null;
    for (int i = 0; i < nRejectAnneal; i++) {
      Arbre<LineagedNode> current = _sample();
      double curScore = llm.partialLogLikelihood(current, id);
      if (curScore > max) {
        max = curScore;
        argmax = current;
      }
    }
    return argmax;
  }

  public static Arbre<DerivationNode> next(Arbre<DerivationNode> initial,
      LikelihoodModel model, HLParams proposal, Random rand,
      boolean anneal, int nRounds, SummaryStatistics acceptStats, CognateId id) {
    Arbre<DerivationNode> result = initial;
    // Branches are resampled one after another in the order initial.nodes() yields them, each call
    // starting from the tree the previous one returned.
    for (Arbre<DerivationNode> subt : initial.nodes())
      if (!subt.isRoot()) result =
          next(result, subt.getContents().getLanguage(), model, proposal, rand, anneal, nRounds,
              acceptStats, id);
    return result;
  }

  public static Arbre<DerivationNode> next(Arbre<DerivationNode> initial,
      Taxon lang, LikelihoodModel model, HLParams proposal, Random rand, boolean isAnneal,
      int nRounds, SummaryStatistics acceptStats, CognateId id) {
    Arbre<DerivationNode> result = initial.copy();
    // If the root's first child has no derivation, the proposal samples all alignments once so
    // that a lineage with windows can be built.
    if (result.root().getChildren().get(0).getContents().getDerivation() == null)
      try {
        result = proposal.resampleAlignments(result, rand);
      } catch (MeasureZeroException e) {
        throw new RuntimeException(e);
      }
    Arbre<DerivationNode> subt = findNodeByLangName(initial.root(), lang);
    if (subt.isRoot()) {
      throw new RuntimeException();
    } else {
      Arbre<LineagedNode> fullLineage = fullLineage(result);
      Arbre<LineagedNode> temp = findLineagedNodeByLangName(fullLineage, lang);
      LineagedNode node = temp.getContents();
      LineagedNode parent = temp.getParent().getContents();
      DerivationNode newParent =
          new DerivationNode(parent.getDerivationNode().getLanguage(), parent
              .getDerivationNode().getWord());
      Window topWin = parent.getWindow();
      LineagedNode newParentLin = new LineagedNode(newParent, topWin);
      // Builds a two-node tree with a derivation-free copy of the parent above the target node, so
      // only this one branch is resampled.
      Arbre<LineagedNode> subTree = arbre(node, arbre(newParentLin)).root();
      Arbre<DerivationNode> newSample =
          next(lang, subTree, model, proposal, rand, isAnneal, nRounds, acceptStats, id);
      // Only the child's new contents go back into the copied tree; every other node keeps what it
      // had.
      findNodeByLangName(result, lang).setContents(
          newSample.root().getChildren().get(0).getContents());
      return result;
    }
  }

  private static Arbre<DerivationNode> next(Taxon botLang,
      Arbre<LineagedNode> initial, LikelihoodModel model,
      HLParams proposal, Random rand, boolean rejAnneal, int nRounds,
      SummaryStatistics acceptStats, CognateId id) {
    GlobalAlignmentSampler gas =
        new GlobalAlignmentSampler(botLang, initial, model, proposal, rand, rejAnneal, nRounds, id);
    // In annealing mode the best draw is returned directly, without an accept/reject step.
    if (rejAnneal) return gas.proposed();
    return metropolisHastingsStep(rand, gas, acceptStats);
  }

  @Override
  public Arbre<DerivationNode> initial() {
    return derivation(initial);
  }
}
