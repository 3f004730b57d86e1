/*
 * Searches for phylogenetic trees of higher likelihood on a loaded or simulated alignment and logs
 * how far each visited tree is from the reference tree. run first builds a starting tree, either
 * by growing one taxon at a time from a three-taxon star or by taking the best particle of a
 * sequential Monte Carlo pass. It then improves that tree with a Metropolis-style loop, a particle
 * filter over large moves, or an older loop of per-edge micro Gibbs updates. All of these paths
 * share the loaded data, the K2P rate matrix, the OutputManager and the static filter pf2.
 */
package conifer.largemove;

import conifer.data.DataModel;
import conifer.data.DataOptions;
import conifer.data.PhylogeneticData;
import conifer.fastmetrics.CladeMetrics;
import conifer.fastpf.FastParticle;
import conifer.fastpf.FastPriorPrior;
import conifer.fastpf.TaxaOrderHeuristic;
import conifer.ml.data.PhylogeneticHeldoutDataset;
import conifer.multicategories.PhylogeneticFactorGraph;
import conifer.spr.SPROperator;

import fig.basic.LogInfo;
import fig.basic.Option;
import fig.basic.Pair;
import fig.basic.UnorderedPair;

import gep.util.OutputManager;

import goblin.Taxon;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import ma.RateMatrixLoader;

import monaco.process.ProcessSchedule;
import monaco.process.ProcessScheduleContext;

import nuts.io.IO;
import nuts.math.MutableGraph;
import nuts.math.Sampling;
import nuts.util.Arbre;

import pty.RootedTree;
import pty.UnrootedTree;
import pty.io.Dataset;
import pty.smc.LazyParticleFilter;
import pty.smc.PartialCoalescentState;
import pty.smc.ParticleFilter;
import pty.smc.PriorPriorKernel;
import pty.smc.models.CTMC;

public class TestClimbLikelihood implements Runnable {
  /**
   * Option holders are static and registered with IO.run under the prefixes in main, so
   * command-line values are already set when run starts.
   */
  private static final PhylogeneticHeldoutDataset.PhylogeneticHeldoutDatasetOptions phyloOptions = new PhylogeneticHeldoutDataset.PhylogeneticHeldoutDatasetOptions();
  private static final LazyParticleFilter.ParticleFilterOptions pfOptions = new LazyParticleFilter.ParticleFilterOptions();
  private static final FastPriorPrior.FastPriorPriorOptions pfKernelOptions = new FastPriorPrior.FastPriorPriorOptions();
  private static final DataOptions syntheticOptions = new DataOptions();
  private static final FastPriorPrior.SimplePriorOptions priorOptions = new FastPriorPrior.SimplePriorOptions();
  private static final LargeMoveKernel.LargeMoveKernelOptions largeKernelOptions = new LargeMoveKernel.LargeMoveKernelOptions();
  /**
   * Shared by regraftSMC, newLargeMovePF and the always schedule, which reads its normalizer
   * estimate while sampling.
   */
  public static final ParticleFilter<LargeMoveKernel.LargeMoveParticle> pf2 = new ParticleFilter<LargeMoveKernel.LargeMoveParticle>();

  @Option
  public Random rand = new Random(1);

  @Option
  public boolean useStandardMove = false;

  @Option
  public boolean optimize = false;
  @Option
  public String taxaOrderFile = "";

  @Option
  public boolean useNewLargeMovePF = true;
  @Option
  public boolean generate = false;

  @Option
  public boolean useNewSMC = true;

  private OutputManager output;

  public static void main(String[] args) {
    IO.run(args, new TestClimbLikelihood(), "phylo", phyloOptions, "pf", pfOptions, "pfk", pfKernelOptions, "synth",
        syntheticOptions, "prior", priorOptions, "pfk2", largeKernelOptions, "pf2", pf2);
  }

  private double[][] rateMtx;
  private PhylogeneticHeldoutDataset phyloData = null;
  private RootedTree truth;

  @Option
  public int nPhaseTwoIterations = 10000;

  public void run() {
    // Zero hold-out frequency keeps every observation in the data the likelihoods are computed on.
    phyloOptions.holdOutFre = 0;

    if (generate) {
      phyloData = new PhylogeneticHeldoutDataset();
      PhylogeneticData data2 = DataModel.GENERATED.loadDataset(syntheticOptions);
      phyloData.rootedTree = data2.getPhylogeny().getRooted();
      // The cast assumes the generated observations are a Dataset; the reference tree here is the
      // simulated one.
      phyloData.obs = (Dataset) data2.getObservedTaxonIndexData();
    } else
      phyloData = PhylogeneticHeldoutDataset.loadData(phyloOptions);

    truth = phyloData.rootedTree;
    rateMtx = RateMatrixLoader.k2p();
    observationError = 0.0;

    output = new OutputManager();

    // observationError is set to zero just above, so this guard passes; any other value stops the
    // run before kernels receive it.
    if (observationError != 0.0)
      throw new RuntimeException();

    if (phyloData.rootedTree != null) {
      PhylogeneticFactorGraph goldTreeFG = PhylogeneticFactorGraph.createSingleCategoryFromStationaryProcess(
          phyloData.rootedTree, rateMtx, phyloData.obs);
      LogInfo.logsForce("true tree log ll: " + goldTreeFG.getSumProductPosteriorCalculator().logZ());
    }
    // The random tree draws its leaf set from the reference tree, so from here on a dataset with a
    // tree is needed; its log likelihood and metrics give a baseline for the search.
    RootedTree randomTree = RootedTree.Util.random(rand, phyloData.rootedTree.getUnrooted().leaves());
    PhylogeneticFactorGraph randomTreeFG = PhylogeneticFactorGraph.createSingleCategoryFromStationaryProcess(
        randomTree, rateMtx, phyloData.obs);
    LogInfo.logsForce("random tree log ll: " + randomTreeFG.getSumProductPosteriorCalculator().logZ());
    LogInfo.logsForce("random tree metrics: " + CladeMetrics.computeTreeMetrics(randomTree, truth));

    // Regraft mode builds the tree taxon by taxon with pf2 and, if useMCMC is set, refines the
    // best result; the other branch starts from a full SMC estimate instead.
    if (largeKernelOptions.useRegraftMode) {
      List<Taxon> order = taxaOrder(phyloData.obs.observations());

      UnrootedTree argmax = regraftSMC(order, rand);

      regraftSMC(order, rand);

      if (useMCMC)
        mcmc(LargeMoveUtils.nextRooting(argmax, rand));
    } else {
      RootedTree original = null;
      if (useNewSMC)
        original = newPFInit(phyloData);
      else
        original = pfInit(phyloData);

      Map<CladeMetrics.TreeMetric, Double> metrics = CladeMetrics.computeTreeMetrics(truth, original);
      for (CladeMetrics.TreeMetric t : metrics.keySet())
        output.printWrite("metrics", "iteration", -1, "metric", t, "value", metrics.get(t));

      if (useMCMC)
        mcmc(LargeMoveUtils.nextRooting(original.getUnrooted(), rand));

      // Each refinement path gets a fresh random rooting of the same unrooted start, except
      // useOld, which does its own rerooting every iteration.
      if (useNewLargeMovePF)
        newLargeMovePF(LargeMoveUtils.nextRooting(original.getUnrooted(), rand));
      else
        useOld(original.getUnrooted());
    }
  }

  private UnrootedTree regraftSMC(List<Taxon> order, Random rand) {
    // The first three taxa of the order form the seed star; the remaining count is the total
    // number of observed taxa.
    LargeMoveKernel.LargeMoveParticle init = starInit(order.subList(0, 3), rand, phyloData.obs.observations().keySet().size());

    PhylogeneticFactorGraph pfg = PhylogeneticFactorGraph.createSingleCategoryFromStationaryProcess(
        SPROperator.starInitialization(order.subList(0, 3), 0.2), rateMtx, phyloData.obs);
    LargeMoveKernel lmk = new LargeMoveKernel(largeKernelOptions, priorOptions, init,
        pfg.potentials.categoryPriors, pfg.potentials.rateMatrices, pfg.observations,
        pfg.potentials.stationaryDistributions, observationError, order);

    Phase2ParticleProcessor processor = new Phase2ParticleProcessor();
    pf2.sample(lmk, processor);

    LogInfo.logsForce("logZ = " + pf2.estimateNormalizer());

    // Returns the particle with the highest log likelihood that the processor saw, not a sample
    // from the final weights.
    return processor.argmax.tree;
  }

  /**
   * Builds the seed particle for regraft mode from exactly three taxa; other sizes throw. The
   * count nTaxa - 3 equals the taxa left outside the star, and the NaN and zero arguments leave
   * the likelihood-related slots unset.
   */
  public static LargeMoveKernel.LargeMoveParticle starInit(List<Taxon> subList, Random rand, int nTaxa) {
    int nPreprocessBLMoves = 100;
    if (subList.size() != 3)
      throw new RuntimeException();

    RootedTree tree = SPROperator.starInitialization(subList, 0.2);

    return new LargeMoveKernel.LargeMoveParticle(tree.getUnrooted(), nTaxa - 3, Double.NaN, Double.NaN, 0.0, 0.0);
  }

  private void mcmc(RootedTree original) {
    PhylogeneticFactorGraph pfg = PhylogeneticFactorGraph.createSingleCategoryFromStationaryProcess(original,
        rateMtx, phyloData.obs);

    // The particle starts with nPhaseTwoIterations as its iteration count, and its prior log
    // density and log likelihood are computed on the starting tree.
    LargeMoveKernel.LargeMoveParticle current = new LargeMoveKernel.LargeMoveParticle(original.getUnrooted(), nPhaseTwoIterations, 0.0, 0.0, priorOptions
        .logDensity(original), pfg.getSumProductPosteriorCalculator().logZ());
    LargeMoveKernel lmk = new LargeMoveKernel(largeKernelOptions, priorOptions, current,
        pfg.potentials.categoryPriors, pfg.potentials.rateMatrices, pfg.observations,
        pfg.potentials.stationaryDistributions, observationError, null);

    for (int i = 0; i < nPhaseTwoIterations; i++) {
      // Edge
      Pair<LargeMoveKernel.LargeMoveParticle, Double> pair = lmk.next(rand, current, false, false);
      double sum = pair.getSecond();

      System.out.println("===>" + sum);

      // Branch
      pair = lmk.next(rand, pair.getFirst(), true, false);
      sum += pair.getSecond();
      System.out.println("===>" + sum);
      System.out.println("----");

      // Accept when a uniform draw falls below exp(sum): sum = -0.693 gives ratio 0.5, so about
      // half such proposals pass, and any sum >= 0 always passes.
      double ratio = Math.exp(sum);

      if (rand.nextDouble() < ratio) {
        current = pair.getFirst();

        // Metrics and log likelihood are written only on acceptance, so rejected iterations leave
        // gaps in the output.
        Map<CladeMetrics.TreeMetric, Double> metrics = CladeMetrics.computeTreeMetrics(truth, current.tree);
        for (CladeMetrics.TreeMetric t : metrics.keySet())
          output.printWrite("metrics", "iteration", i, "metric", t, "value", metrics.get(t));

        output.printWrite("ll", "iteration", i, "ll", current.logLikelihood);
      }

    }
  }

  private void newLargeMovePF(RootedTree original) {
    PhylogeneticFactorGraph pfg = PhylogeneticFactorGraph.createSingleCategoryFromStationaryProcess(original,
        rateMtx, phyloData.obs);

    LargeMoveKernel.LargeMoveParticle lmp = new LargeMoveKernel.LargeMoveParticle(original.getUnrooted(), nPhaseTwoIterations, 0.0, 0.0, priorOptions
        .logDensity(original), pfg.getSumProductPosteriorCalculator().logZ());
    LargeMoveKernel lmk = new LargeMoveKernel(largeKernelOptions, priorOptions, lmp,
        pfg.potentials.categoryPriors, pfg.potentials.rateMatrices, pfg.observations,
        pfg.potentials.stationaryDistributions, observationError, null);
    // Sets the schedule on the shared static filter, so it stays in effect for any later
    // pf2.sample call.
    pf2.setProcessSchedule(always);
    Phase2ParticleProcessor processor = new Phase2ParticleProcessor();
    pf2.sample(lmk, processor);
  }

  /**
   * Called with each particle pf2 hands over. It keeps the particle of highest log likelihood, and
   * writes that particle's metrics and log likelihood.
   */
  private class Phase2ParticleProcessor implements ParticleFilter.ParticleProcessor<LargeMoveKernel.LargeMoveParticle> {
    LargeMoveKernel.LargeMoveParticle argmax = null;
    double max = Double.NEGATIVE_INFINITY;

    @Override
    public void process(LargeMoveKernel.LargeMoveParticle state, double weight) {
      double currentLL = state.logLikelihood;
      // Strict comparison keeps the earliest particle on ties; argmax stays null if no particle
      // has a log likelihood above negative infinity.
      if (currentLL > max) {
        max = currentLL;
        argmax = state;
      }
      // Converts remaining iterations to an index: with 10000 planned and 9990 left, the step is
      // written as iteration 10.
      int iteration = nPhaseTwoIterations - state.nIterationLeft;
      Map<CladeMetrics.TreeMetric, Double> metrics = CladeMetrics.computeTreeMetrics(truth, state.tree);
      for (CladeMetrics.TreeMetric t : metrics.keySet())
        output.printWrite("metrics", "iteration", iteration, "metric", t, "value", metrics.get(t));

      output.printWrite("ll", "iteration", iteration, "ll", currentLL);
    }

  }

  /**
   * Counts monitor calls for the evidence output; it is never reset, so counts run on across
   * sample calls.
   */
  private int iter = 0;

  /**
   * Writes the current normalizer estimate of pf2 on every monitor call, and answers true to every
   * shouldProcess query.
   */
  public final ProcessSchedule always = new ProcessSchedule() {

    public void monitor(ProcessScheduleContext context) {
      output.printWrite("evidence", "iteration", iter++, "evidence", pf2.estimateNormalizer());

    }

    public boolean shouldProcess(ProcessScheduleContext context) {
      return true;
    }
  };

  /**
   * Runs the older sampler on an unrooted tree. Even iterations try length changes on all edges;
   * odd iterations visit random non-terminal edges in preorder and may also change topology.
   */
  private void useOld(UnrootedTree ut) {

    boolean standard = useStandardMove;

    LogInfo.track("Sampling");
    double previousLogLL = Double.NaN;
    double previousPropLog = Double.NaN;
    for (int i = 0; i < nPhaseTwoIterations; i++) {
      boolean onlyBranches = (i % 2) == 0;
      LogInfo.logsForce("Iteration " + i);

      // A fresh random rooting each iteration changes which edges are ordered parent-to-child and
      // so which edges the selection can return.
      RootedTree rt = LargeMoveUtils.nextRooting(ut, rand);
      List<Pair<Arbre<Taxon>, Arbre<Taxon>>> edges = onlyBranches ? LargeMoveOperatorSelection
          .allEdges(rt.topology()) : LargeMoveOperatorSelection
          .randomNonTerminalEdgesInPreorder(rand, rt.topology());

      if (standard)
        edges = Collections.singletonList(edges.get(rand.nextInt(edges.size())));

      PhylogeneticFactorGraph pfg = PhylogeneticFactorGraph
          .createSingleCategoryFromStationaryProcess(rt, rateMtx, phyloData.obs);

      output.printWrite("ll", "iteration", i, "standard", standard, "ll", pfg
          .getSumProductPosteriorCalculator().logZ());

      // From the second iteration on, the new likelihood is compared with the last one, less the
      // log proposal probability of the moves that led here; e.g. -1000 - (-1005) - (-3) = 8.
      if (!Double.isNaN(previousLogLL)) {
        double newLogLL = pfg.getSumProductPosteriorCalculator().logZ();
        System.out.println();
        System.out.println("newLogLL = " + newLogLL);

        System.out.println("oldLogLL = " + previousLogLL);
        System.out.println("propLogP = " + previousPropLog);
        System.out.println("naiveLogWeight = " + (newLogLL - previousLogLL - previousPropLog));
        System.out.println();
      }
      previousLogLL = pfg.getSumProductPosteriorCalculator().logZ();

      Map<CladeMetrics.TreeMetric, Double> metrics = CladeMetrics.computeTreeMetrics(truth, rt);

      for (CladeMetrics.TreeMetric t : metrics.keySet())
        output.printWrite("metrics", "iteration", i, "standard", standard, "metric", t, "value", metrics
            .get(t));

      // Changes are collected into copies while every edge is scored against the factor graph
      // built before any of them, so the edges of one iteration do not see each other's updates.
      MutableGraph<Taxon> newTopology = new MutableGraph<Taxon>(rt.getUnrooted().getTopology());
      Map<UnorderedPair<Taxon, Taxon>, Double> newBranchLengths = new HashMap<UnorderedPair<Taxon, Taxon>, Double>(
          ut.branchLengths);
      LogInfo.track("Processing micro kernels");
      int dummy = 1;
      double nTopologyMoves = 0, nBLMoves = 0;
      previousPropLog = 0;
      for (Pair<Arbre<Taxon>, Arbre<Taxon>> orderedEdge : edges) {
        LogInfo.logs("" + (dummy++) + "/" + edges.size());

        // The modifier is drawn from rand between 1.0 and modifierBound and, with nBLExpansions,
        // sets the candidate lengths around the current length of the child edge.
        double modifier = Sampling.nextDouble(rand, 1.0, largeKernelOptions.modifierBound);
        double[] bls = LargeMoveOperatorSelection.branchLengthPerturbations(
            largeKernelOptions.nBLExpansions, modifier, rt.branchLengths().get(orderedEdge.getSecond().getContents()));

        MicroGibbsResult currentMicroGibbs = LargeMoveOperator.efficientMicroGibbs(pfg, orderedEdge, bls,
            onlyBranches, false);
        // The optimize option takes the most probable candidate instead of sampling one; either
        // way its probability is added to the proposal log.
        int sampled = optimize ? currentMicroGibbs.argmaxIndex() : currentMicroGibbs.sampleIndex(rand);

        double[] prs = currentMicroGibbs.samplingProbabilities();
        previousPropLog += Math.log(prs[sampled]);

        // Exact double comparison counts a move only when the chosen length differs from the
        // current one, so picking the unchanged candidate is not counted.
        if (currentMicroGibbs.branchLength(sampled) != rt.branchLengths().get(
            orderedEdge.getSecond().getContents()).doubleValue())
          ++nBLMoves;
        if (!onlyBranches && currentMicroGibbs.configuration(sampled) != 0)
          ++nTopologyMoves;
        currentMicroGibbs.alter(newTopology, newBranchLengths, sampled);
      }
      LogInfo.end_track();
      // Fractions are over edges visited, e.g. 3 changed lengths among 12 edges writes 0.25;
      // topology fractions only appear on odd iterations.
      output.printWrite("branchStats", "iteration", i, "fraction", (nBLMoves / edges.size()));
      if (!onlyBranches)
        output.printWrite("topoStats", "iteration", i, "fraction", (nTopologyMoves / edges.size()));

      UnrootedTree newUt = new UnrootedTree(newTopology, newBranchLengths);

      // Compares the tree before and after this iteration, not against the reference, to show how
      // much each sweep moved.
      Map<CladeMetrics.TreeMetric, Double> metrics1 = CladeMetrics.computeTreeMetrics(ut, newUt);

      for (CladeMetrics.TreeMetric t : metrics1.keySet())
        output.printWrite("delta-metrics", "iteration", i, "standard", standard, "metric", t, "value", metrics1
            .get(t));

      ut = newUt;
    }
    LogInfo.end_track();
  }

  private double observationError;

  /**
   * Initialize using the full Fast-SMC, and pick the highest likelihood point estimate
   */
  private RootedTree newPFInit(PhylogeneticHeldoutDataset phyloData) {
    LogInfo.track("First Fast-SMC phase");
    CTMC ctmc = CTMC.SimpleCTMC.dnaCTMC(phyloData.obs.nSites());
    List<Taxon> taxaOrder = taxaOrder(phyloData.obs.observations());
    FastParticle fp = FastParticle.initFastParticle(phyloData.obs.observations(), ctmc, taxaOrder);
    FastPriorPrior fpp = new FastPriorPrior(fp, pfKernelOptions, priorOptions);
    ParticleFilter.StoreProcessor<FastParticle> storeP = new ParticleFilter.StoreProcessor<FastParticle>();
    LazyParticleFilter<FastParticle> filter = new LazyParticleFilter<FastParticle>(fpp, pfOptions);

    filter.sample(storeP);

    LogInfo.end_track();
    return storeP.argmax().getTree();
  }

  private List<Taxon> taxaOrder(java.util.Map<Taxon, double[][]> observations) {

    // A non-empty path reads the order from that file; an empty or null path falls back to the
    // heuristic computed from the observations.
    if (taxaOrderFile != null && !"".equals(taxaOrderFile))
      return TaxaOrderHeuristic.fromFile(new File(taxaOrderFile));
    else
      return TaxaOrderHeuristic.heuristicOrder(observations);
  }

  /**
   * Same goal as newPFInit using partial coalescent states and the prior-prior kernel; it always
   * uses the input taxon order.
   */
  private RootedTree pfInit(PhylogeneticHeldoutDataset phyloData) {
    System.out.println("WARNING: OLD INIT");

    LogInfo.track("First SMC phase");
    PartialCoalescentState pcs = PartialCoalescentState.initFastState(phyloData.obs,
        CTMC.SimpleCTMC.dnaCTMC(phyloData.obs.nSites()));
    PriorPriorKernel ppk = new PriorPriorKernel(pcs);
    LazyParticleFilter<PartialCoalescentState> pf = new LazyParticleFilter<PartialCoalescentState>(ppk, pfOptions);

    ParticleFilter.StoreProcessor<PartialCoalescentState> sp = new ParticleFilter.StoreProcessor<PartialCoalescentState>();

    pf.sample(sp);

    LogInfo.end_track();
    return sp.argmax().getFullCoalescentState();
  }

  /**
   * Loads a small fixed dataset capped at 100 sites, picks one random non-terminal edge of a
   * random rooting, and logs the log likelihood of each topological neighbour across that edge and
   * of the tree itself.
   */
  public void test1() {
    phyloOptions.maxNSites = 100;
    phyloOptions.alignmentFile = "/Users/someuser/Documents/data/small-test-data/synthetic-phylo-10/alignment.fasta";
    phyloOptions.treeFile = "/Users/someuser/Documents/data/small-test-data/synthetic-phylo-10/tree.newick";
    PhylogeneticHeldoutDataset phyloData = PhylogeneticHeldoutDataset.loadData(phyloOptions);
    UnrootedTree ut = phyloData.rootedTree.getUnrooted();
    Random rand = new Random(1);
    RootedTree rt = LargeMoveUtils.nextRooting(ut, rand);

    System.out.println(LargeMoveOperatorSelection.randomNonTerminalEdgesInPreorder(rand, rt.topology()));
    LogInfo.logsForce(rt);
    Pair<Arbre<Taxon>, Arbre<Taxon>> orderedEdge = LargeMoveOperatorSelection.randomNonTerminalEdge(rand, rt
        .topology());
    LogInfo.logsForce(orderedEdge);
    UnorderedPair<Arbre<Taxon>, Arbre<Taxon>> edge = new UnorderedPair<Arbre<Taxon>, Arbre<Taxon>>(orderedEdge
        .getFirst(), orderedEdge.getSecond());

    List<UnrootedTree> nbrs = new ArrayList<UnrootedTree>();
    UnorderedPair<Taxon, Taxon> edge2 = new UnorderedPair<Taxon, Taxon>(edge.getFirst().getContents(), edge
        .getSecond().getContents());
    nbrs.addAll(ut.topologicalNeighbors(edge2));
    nbrs.add(ut);

    double[][] rateMtx = RateMatrixLoader.k2p();
    LogInfo.track("Method 1");
    for (UnrootedTree nei : nbrs) {
      // Centroid rooting gives each neighbour a deterministic rooting before its factor graph is
      // built.
      RootedTree rtnei = RootedTree.Util.centroidRooting(nei);
      PhylogeneticFactorGraph pfg = PhylogeneticFactorGraph.createSingleCategoryFromStationaryProcess(
          rtnei, rateMtx, phyloData.obs);
      LogInfo.logsForce(pfg.getSumProductPosteriorCalculator().logZ());
    }

    LogInfo.end_track();
    PhylogeneticFactorGraph pfg = PhylogeneticFactorGraph.createSingleCategoryFromStationaryProcess(rt,
        rateMtx, phyloData.obs);

    // A single candidate equal to the current length leaves only topology choices to the micro
    // Gibbs step.
    double[] bls = { rt.branchLengths().get(orderedEdge.getSecond().getContents()) };
    LargeMoveOperator.efficientMicroGibbs(pfg, orderedEdge, bls, false, false);

  }

  @Option
  public boolean useMCMC = true;

}
