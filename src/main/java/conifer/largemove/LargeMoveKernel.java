/*
 * Implements an SMC particle kernel over unrooted trees. next turns a particle into a successor
 * plus a log weight: the change in log prior and log likelihood, minus the log probability of the
 * forward proposal, plus, for local moves, the log probability of the reverse move. In regraft
 * mode each step grafts the taxon that graftOrder lists at the tree's current taxon count, through
 * nextSPR, and then runs regraftNBranchResamplingRounds local-move rounds through the
 * four-argument next; otherwise a step is one local-move round. Local moves pick edges with
 * LargeMoveOperatorSelection, score each candidate with LargeMoveOperator.efficientMicroGibbs on
 * the factor graph of a random rooting, and apply the sampled candidate. Every successor has one
 * fewer iteration left than its input.
 */
package conifer.largemove;

import conifer.fastpf.FastPriorPrior;
import conifer.multicategories.PhylogeneticFactorGraph;
import conifer.multicategories.PhylogenyPotentials;
import conifer.spr.SPROperator;

import galvavia.factor.UnaryFactor;

import fig.basic.Option;
import fig.basic.Pair;
import fig.basic.UnorderedPair;

import goblin.Taxon;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import nuts.math.MutableGraph;
import nuts.math.Sampling;
import nuts.util.Arbre;

import pty.Observations;
import pty.RootedTree;
import pty.UnrootedTree;
import pty.smc.ParticleKernel;

public class LargeMoveKernel implements ParticleKernel<LargeMoveKernel.LargeMoveParticle> {
  private final LargeMoveKernelOptions kernelOptions;
  private final FastPriorPrior.SimplePriorOptions priorOptions;
  /**
   * Returned unchanged by getInitial.
   */
  private final LargeMoveParticle initial;
  private final double[] categoryPriors;
  private final double[][][] rateMatrices;
  private final Observations observations;
  private final double[][] stationaryDistributions;
  private final double observationErrorPr;
  /**
   * Per-taxon leaf factors that nextSPR looks up for the taxon being grafted; they are built only
   * in regraft mode and are null otherwise, so nextSPR needs regraft mode.
   */
  private final Map<Taxon, UnaryFactor> leafFactors;

  /**
   * Taxa in grafting order. nextSPR grafts the entry whose index equals the tree's current taxon
   * count, so a 3-leaf tree gets index 3, and it throws if that taxon is already a leaf.
   */
  private final List<Taxon> graftOrder;

  /**
   * One particle: the tree plus its cached log prior and log likelihood. The next step subtracts
   * the cached values when it forms its weight, so they must belong to this tree.
   */
  public static class LargeMoveParticle {
    public final UnrootedTree tree;
    public final int nIterationLeft;
    // May not be present
    public final double branchChangeFraction;
    /**
     * Both fractions count the edges visited in one local-move round whose length, or whose
     * configuration, changed; they are NaN after an SPR step or a full regraft step.
     */
    public final double topoChangeFraction;
    public final double logPrior;
    public final double logLikelihood;

    public LargeMoveParticle(UnrootedTree tree, int nIterationLeft,
                             double branchChangeFraction, double topoChangeFraction,
                             double logPrior, double logLikelihood) {
      this.tree = tree;
      this.nIterationLeft = nIterationLeft;
      this.branchChangeFraction = branchChangeFraction;
      this.topoChangeFraction = topoChangeFraction;
      this.logPrior = logPrior;
      this.logLikelihood = logLikelihood;
    }

    public double logLikelihood() {
      return this.logLikelihood;
    }
  }

  public static class LargeMoveKernelOptions {
    /**
     * Each local move scales an edge's length by powers of a modifier drawn between 1 and this
     * bound, with exponents from -nBLExpansions to nBLExpansions, so nBLExpansions 1 gives three
     * candidate lengths per edge.
     */
    @Option public double modifierBound = 1.3;
    @Option public int nBLExpansions = 1;
    /**
     * The shortest SPR stem length is drawn uniformly below this bound, and each of the
     * regraftNStemLens lengths doubles the one before it.
     */
    @Option public double regraftBasicRangerUpperBound = 0.2;
    @Option public int regraftNStemLens = 5;

    // True to graft one new leaf by SPR per step, followed by branch resampling rounds
    @Option public boolean useRegraftMode = true;
    /**
     * Local-move rounds run after each graft; only the first of them may also change the topology.
     */
    @Option public int regraftNBranchResamplingRounds = 2;
    @Option public Random regraftRandomOrderRand = new Random(1);

  }

  public LargeMoveKernel(LargeMoveKernelOptions kernelOptions,
                         FastPriorPrior.SimplePriorOptions priorOptions,
                         LargeMoveParticle initial,
                         double[] categoryPriors,
                         double[][][] rateMatrices,
                         Observations observations,
                         double[][] stationaryDistributions,
                         double observationErrorPr, List<Taxon> graftOrder) {
    this.kernelOptions = kernelOptions;
    this.priorOptions = priorOptions;
    this.initial = initial;
    this.categoryPriors = categoryPriors;
    this.rateMatrices = rateMatrices;
    this.observations = observations;
    this.stationaryDistributions = stationaryDistributions;
    this.observationErrorPr = observationErrorPr;
    if (kernelOptions.useRegraftMode) {
      // Leaf factors are computed once from a random tree over all taxa
      RootedTree randomTree = RootedTree.Util.random(new Random(1), observations.observations().keySet());
      PhylogeneticFactorGraph starFG = new PhylogeneticFactorGraph(randomTree, new PhylogenyPotentials(
          categoryPriors, rateMatrices, stationaryDistributions, observationErrorPr), observations);
      // Looked up by nextSPR for the taxon being grafted.
      this.leafFactors = SPROperator.leafFactors(starFG);
    } else {
      this.leafFactors = null;
    }
    this.graftOrder = graftOrder;
  }

  @Override public Pair<LargeMoveParticle, Double> next(Random rand,
                                                        LargeMoveParticle current) {
    if (kernelOptions.useRegraftMode) {
      try {
        double ratioLogProduct = 0;
        // init advances through the extra rounds, so the SPR starts from their output.
        LargeMoveParticle init = current;
        // In the very first step, we need to perform an extra step
        if (current.tree.leaves().size() == 3) {
          // A three-leaf tree gets regraftNBranchResamplingRounds branch-only rounds before its
          // first graft, and their log ratios join this step's weight.
          for (int i = 0; i < kernelOptions.regraftNBranchResamplingRounds; i++) {
            Pair<LargeMoveParticle, Double> newParticle = next(rand, init, true, false);
            init = newParticle.getFirst();
            ratioLogProduct += newParticle.getSecond();
          }
        }

        // SPR
        Pair<LargeMoveParticle, Double> newParticle = nextSPR(rand, init);
        // Log weights of chained moves add up, so the step's weight is the product of the ratios
        // of all its moves.
        ratioLogProduct += newParticle.getSecond();
        // Now, run some branch proposals on it
        for (int i = 0; i < kernelOptions.regraftNBranchResamplingRounds; i++) {
          // The first round may also move the topology; later rounds change only branch lengths.
          boolean onlyBranches = (i > 0) || rand.nextBoolean();
          newParticle = next(rand, newParticle.getFirst(), onlyBranches, false);
          ratioLogProduct += newParticle.getSecond();
        }
        // Map back the final particle to have the right number of iterations left
        LargeMoveParticle successor = new LargeMoveParticle(newParticle.getFirst().tree,
            current.nIterationLeft - 1, Double.NaN, Double.NaN,
            newParticle.getFirst().logPrior,
            newParticle.getFirst().logLikelihood);
        return Pair.makePair(successor, ratioLogProduct);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    } else {
      // Without regraft mode, steps alternate by parity: 10 iterations left gives a branch-only
      // round, and 9 gives a round that may change the topology.
      boolean onlyBranches = current.nIterationLeft % 2 == 0;
      return next(rand, current, onlyBranches, false);
    }
  }

  public Pair<LargeMoveParticle, Double> nextSPR(Random rand, LargeMoveParticle current) {
    int nCurrentLeaves = current.tree.nTaxa();
    // Example: a particle with 4 taxa grafts graftOrder.get(4).
    Taxon toGraft = graftOrder.get(nCurrentLeaves);
    return nextSPR(rand, current, toGraft, kernelOptions.regraftNStemLens,
        kernelOptions.regraftBasicRangerUpperBound);
  }

  public Pair<LargeMoveParticle, Double> nextSPR(Random rand, LargeMoveParticle current,
                                                 Taxon leafToAdd,
                                                 int nStemLens, double basicRangeUpperBound) {
    // First, get tree that contains all leaves but newLeaf.
    Set<Taxon> leaves = current.tree.leavesSet();
    // Grafting a taxon that is already in the tree is rejected.
    if (leaves.contains(leafToAdd)) {
      throw new RuntimeException();
    }
    // The likelihood before grafting uses only the taxa already in the tree, so the factor graph
    // matches the tree's leaves.
    Observations restricted = SPROperator.restrictedObservations(observations, leaves);
    RootedTree rt = LargeMoveUtils.nextRooting(current.tree, rand);
    PhylogeneticFactorGraph beforeGraftFC = new PhylogeneticFactorGraph(rt,
        new PhylogenyPotentials(categoryPriors, rateMatrices, stationaryDistributions,
            observationErrorPr), restricted);
    // Stem lengths grow geometrically. With an upper bound of 0.2, a draw giving 0.05, and 5 stem
    // lengths, the candidates are 0.05, 0.1, 0.2, 0.4 and 0.8.
    double basicRange = rand.nextDouble() * basicRangeUpperBound;
    double[] stemLens = new double[nStemLens];
    for (int i = 0; i < nStemLens; i++) {
      stemLens[i] = basicRange;
      basicRange *= 2;
    }
    SPROperator spr = new SPROperator(beforeGraftFC, leafFactors.get(leafToAdd), leafToAdd,
        stemLens);
    spr.addRegrafts(rand.nextDouble());
    int graftIdx = spr.sample(rand);

    // The normalized probability of the sampled regraft is the forward proposal probability that
    // enters the weight.
    double proposalPr = spr.getNormalizedProbabilities()[graftIdx];
    UnrootedTree newTree = spr.getRegraft(graftIdx).treeAfterRegraft();
    RootedTree newTreeRandomRooted = LargeMoveUtils.nextRooting(newTree, rand);
    // The prior is evaluated on a fresh random rooting of the grafted tree.
    double newLogPrior = priorOptions.logDensity(newTreeRandomRooted);
    // Now compute likelihood
    double newLogLikelihood = spr.getUnnormalizedPrs().get(graftIdx);

    // The unnormalized score of the sampled regraft is stored directly as the new log likelihood,
    // so no separate likelihood pass runs here.
    LargeMoveParticle newParticle = new LargeMoveParticle(
        newTree,
        current.nIterationLeft - 1,
        Double.NaN, Double.NaN,
        newLogPrior, newLogLikelihood);
    // The weight is the prior change plus the likelihood change minus the log forward probability;
    // only the forward probability appears.
    double logRatio = (newParticle.logPrior - current.logPrior) +
        (newParticle.logLikelihood - current.logLikelihood) -
        Math.log(proposalPr);
    return Pair.makePair(newParticle, logRatio);
  }

  public Pair<LargeMoveParticle, Double> next(Random rand,
                                              LargeMoveParticle current,
                                              boolean onlyBranches, boolean forceBreak) {
    UnrootedTree currentUnrooted = current.tree;
    // A fresh random rooting per call, at a node with more than one neighbour, decides which edges
    // are parent-to-child and so which local moves exist this time.
    RootedTree currentRooted = LargeMoveUtils.nextRooting(currentUnrooted, rand);
    // A branch-only round visits every edge. Otherwise it visits a random set of internal edges
    // spread so that picked edges stay apart.
    List<Pair<Arbre<Taxon>, Arbre<Taxon>>> edges =
        onlyBranches ? LargeMoveOperatorSelection.allEdges(currentRooted.topology()) :
            LargeMoveOperatorSelection.randomNonTerminalEdgesInPreorder(rand, currentRooted.topology());
    // The topology and branch lengths are copied, so applying moves leaves the current particle's
    // tree untouched.
    MutableGraph<Taxon> newTopology =
        new MutableGraph<Taxon>(currentRooted.getUnrooted().getTopology());
    Map<UnorderedPair<Taxon, Taxon>, Double> newBranchLengths =
        new HashMap<UnorderedPair<Taxon, Taxon>, Double>(
            currentUnrooted.branchLengths);
    // This local variable shadows the field, so restricting observations to the tree's taxa
    // affects only this call.
    Observations observations = this.observations;
    // Restrict observations to the taxa currently in the tree
    if (observations.observations().keySet().size() != current.tree.nTaxa()) {
      observations = SPROperator.restrictedObservations(observations, current.tree.leavesSet());
    }
    // Built once from the current tree; every edge in the loop is scored against it, not against
    // the partly altered copies.
    PhylogeneticFactorGraph factorGraph =
        new PhylogeneticFactorGraph(currentRooted, new PhylogenyPotentials(categoryPriors,
            rateMatrices, stationaryDistributions, observationErrorPr), observations);
    // The counters are doubles so the fractions below divide in floating point.
    double nTopologyMoves = 0;
    double nBLMoves = 0;
    double proposalLogPr = 0;
    // For each edge these maps record the modifier, the sampled length index and the original
    // neighbour taxon that the reverse pass needs.
    Map<Pair<Arbre<Taxon>, Arbre<Taxon>>, Double> sampledModifiers = new HashMap<>();
    Map<Pair<Arbre<Taxon>, Arbre<Taxon>>, Integer> sampledBL = new HashMap<>();
    Map<Pair<Arbre<Taxon>, Arbre<Taxon>>, Taxon> originalC0I1 = new HashMap<>();
    for (Pair<Arbre<Taxon>, Arbre<Taxon>> orderedEdge : edges) {
      // The modifier is stored so that the reverse pass rebuilds the same multiplicative grid
      // around the new length.
      double modifier = Sampling.nextDouble(rand, 1, kernelOptions.modifierBound);
      sampledModifiers.put(orderedEdge, modifier);
      // Example: nBLExpansions 1, modifier 1.2 and current length 0.5 give the candidates 0.4167,
      // 0.5 and 0.6.
      double[] bls = LargeMoveOperatorSelection.branchLengthPerturbations(
          kernelOptions.nBLExpansions, modifier,
          currentRooted.branchLengths()
              .get(orderedEdge.getSecond().getContents()));
      // onlyBranches limits the candidates to configuration 0 with every length; forceBreak drops
      // configuration 0.
      MicroGibbsResult currentMicroGibbs = LargeMoveOperator.efficientMicroGibbs(factorGraph,
          orderedEdge, bls, onlyBranches, forceBreak);
      // Records the taxon at configuration 0, upper side, second slot, so that the reverse pass
      // can find the configuration that puts it back.
      originalC0I1.put(orderedEdge, currentMicroGibbs.getTaxon(0, 0, 1));
      // Now sample it!
      int sampled = currentMicroGibbs.sampleIndex(rand);

      double[] prs = currentMicroGibbs.samplingProbabilities();
      // The log probabilities of the edges' independent choices add up to the log forward proposal
      // probability.
      proposalLogPr += Math.log(prs[sampled]);

      sampledBL.put(orderedEdge, currentMicroGibbs.branchLengthIndex(sampled));

      // Exact comparison: picking the middle index reproduces the original length, so that pick is
      // not counted as a move.
      if (currentMicroGibbs.branchLength(sampled) != currentRooted.branchLengths()
          .get(orderedEdge.getSecond().getContents())) {
        nBLMoves++;
      }
      // Configuration 0 keeps the topology, so only the other configurations count as topology
      // moves.
      if (!onlyBranches && currentMicroGibbs.configuration(sampled) != 0) {
        nTopologyMoves++;
      }
      // Apply the sampled configuration and branch length
      currentMicroGibbs.alter(newTopology, newBranchLengths, sampled);
    }

    // If edges is empty, both fractions come out NaN from 0.0 / 0.
    double branchChangeFraction = nBLMoves / edges.size();
    double topoChangeFraction = nTopologyMoves / edges.size();
    // Make a new tree, same root as current
    UnrootedTree newUnrooted = new UnrootedTree(newTopology, newBranchLengths);
    // Keeps the root node of currentRooted, so the prior and the new factor graph share that
    // rooting.
    RootedTree newWithSameRooting =
        newUnrooted.reRootAtNode(currentRooted.topology().getContents());
    double newLogPrior = priorOptions.logDensity(newWithSameRooting);
    // The new particle's log likelihood is the log normalizer of this graph's sum-product pass.
    PhylogeneticFactorGraph newFactorGraph =
        factorGraph.createWithNewTopology(newWithSameRooting);

    LargeMoveParticle newParticle = new LargeMoveParticle(
        newUnrooted, current.nIterationLeft - 1,
        branchChangeFraction, topoChangeFraction,
        newLogPrior,
        newFactorGraph.getSumProductPosteriorCalculator().logZ()
    );

    // What's the probability of going back?
    double backLogPr = 0;
    // The reverse pass rescores each edge on the new tree and reads off the probability of
    // choosing the move that restores the old configuration and length.
    for (Pair<Arbre<Taxon>, Arbre<Taxon>> orderedEdge : edges) {
      double modifier = sampledModifiers.get(orderedEdge);
      // The new length is looked up by the edge's unordered taxon pair.
      Double bl = newBranchLengths
          .get(new UnorderedPair<Taxon, Taxon>(orderedEdge.getFirst().getContents(),
              orderedEdge.getSecond().getContents()));
      if (bl == null) { // branch wasn't touched
        bl = currentRooted.branchLengths()
            .get(orderedEdge.getSecond().getContents());
      }
      // Same modifier, centred on the new length. If the forward move picked length times
      // modifier, the old length now sits at index 0 of three.
      double[] bls = LargeMoveOperatorSelection.branchLengthPerturbations(
          kernelOptions.nBLExpansions, modifier, bl);
      MicroGibbsResult currentMicroGibbs = LargeMoveOperator.efficientMicroGibbs(newFactorGraph,
          orderedEdge,
          bls,
          onlyBranches, forceBreak);
      // Index of the move that reverses the sampled one
      int backConfig = currentMicroGibbs.findConfig(originalC0I1.get(orderedEdge));
      // Mirrors the sampled index around the middle: with nBLExpansions 1, forward index 2 becomes
      // back index 0.
      int backBL = invertBLIndex(sampledBL.get(orderedEdge), kernelOptions.nBLExpansions);

      int reversedIdx = currentMicroGibbs.prsIndex(backConfig, backBL);
      backLogPr += Math.log(currentMicroGibbs.samplingProbabilities()[reversedIdx]);
    }

    // The log Metropolis-Hastings ratio: target change, minus the log forward proposal, plus the
    // log reverse proposal.
    double logRatio = (newParticle.logPrior - current.logPrior) +
        (newParticle.logLikelihood() - current.logLikelihood()) -
        proposalLogPr + backLogPr;
    return Pair.makePair(newParticle, logRatio);
  }

  // Indices cover [-expansions, +expansions], so the range is 2 * expansions + 1 and the middle
  // (where the original length is) is expansions; the index is mirrored around it.
  private int invertBLIndex(int position, int nExp) {
    int middlePos = nExp;
    int delta = position - middlePos;
    // Example: with nExp 2 the indices run 0 to 4, so position 4 maps to 0 and position 2 maps to
    // itself.
    return middlePos - delta;
  }

  @Override public int nIterationsLeft(LargeMoveParticle partialState) {
    return partialState.nIterationLeft;
  }

  @Override public LargeMoveParticle getInitial() {
    return initial;
  }
}
