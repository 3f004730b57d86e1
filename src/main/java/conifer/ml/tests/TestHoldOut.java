/*
 * Measures how a tree's distance from a known true tree relates to how well that tree predicts
 * held-out leaves. run simulates protein data on a fixed true tree and scores the true tree first.
 * It then starts nPaths walks at the true tree, each taking nIterPerPath large-move kernel steps.
 * After each step, process compares the current tree with the true tree by clade metrics, and
 * predictives hides each leaf in turn and scores the posterior at that leaf against its real data.
 * rateMtx, dataset, unobserved and trueTree are set in run and must be set before process or
 * predictives is called.
 */
package conifer.ml.tests;

import conifer.data.PhylogeneticData;
import conifer.evol.EvolutionaryModel;
import conifer.evol.EvolutionaryOptions;
import conifer.evol.SimpleSubstitutionLikelihoodModel;
import conifer.fastmetrics.CladeMetrics;
import conifer.fastpf.FastPriorPrior;
import conifer.largemove.LargeMoveKernel;
import conifer.multicategories.PhylogeneticFactorGraph;

import galvavia.factor.multisitecat.MSCUnaryScaledFactor;

import fig.basic.LogInfo;
import fig.basic.Option;

import gep.util.OutputManager;

import goblin.Taxon;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import ma.SequenceType;

import nuts.io.IO;

import pty.Observations;
import pty.UnrootedTree;
import pty.io.Dataset;

public class TestHoldOut implements Runnable {

    /**
     * Rate matrix of the simulated model; it builds the dummy graph's potentials used by every
     * kernel step and every held-out posterior graph.
     */
    private double[][] rateMtx;
    private Dataset dataset;
    /**
     * Per-site likelihood rows substituted for the held-out leaf's data; every row references the
     * same array.
     */
    private double[][] unobserved;
    private UnrootedTree trueTree;

    public static void main (String [] args) {
        IO.run(args, new TestHoldOut());
    }

    private OutputManager out = new OutputManager();

    @Option
    public int nPaths = 1000;

    @Option
    public Random rand = new Random(1);

    @Option
    public int nIterPerPath = 100;

    @Option
    public boolean largeMoves = false;

    /**
     * Scores from predictives: NEG_CROSS_ENTROPY is the site average of the sum over x of truth
     * times log posterior, and PRED_PROB is the site average of the sum over x of truth times
     * posterior.
     */
    public static enum ErrorMetric {
        NEG_CROSS_ENTROPY,
        PRED_PROB,
    }

    @Override
    public void run() {
        trueTree = UnrootedTree.fromNewick(new File("/Users/someuser/Documents/data/utcs/23S.E.raxml.nwk"));
        
        EvolutionaryOptions evoOptions = new EvolutionaryOptions();
        evoOptions.sequenceType = SequenceType.PROTEIN;
        evoOptions.nSites = 100;
        evoOptions.model = EvolutionaryModel.SIMPLE_SUBSTITUTION;

        // The simple-substitution parameters supply both the rate matrix and the generator that
        // simulates the sequences on the true tree.
        SimpleSubstitutionLikelihoodModel params = (SimpleSubstitutionLikelihoodModel) evoOptions.model.instantiateParameters(evoOptions, null);
        rateMtx = params.rateMatrix;
        PhylogeneticData data = params.generate(trueTree);

        dataset = (Dataset) data.getObservedTaxonIndexData(); 
        
        // uniform (uninformative) observation used for the held-out leaf
        int nChars = this.rateMtx.length;
        // An all-ones row gives every character the same likelihood, so the held-out leaf's
        // posterior comes only from the other taxa; its length follows the rate matrix dimension.
        unobserved = new double[evoOptions.nSites][];
        double[] unif = new double[nChars];
        for (int i = 0; i < nChars; i++)
            unif[i] = 1;
        for (int s = 0; s < evoOptions.nSites; s++) {
            // All rows share one array, so writing into unif or any row would change every site.
            unobserved[s] = unif;
        }

        // The true tree itself is scored first and recorded under path 0.
        process(trueTree, 0);

        LargeMoveKernel.LargeMoveKernelOptions ko = new LargeMoveKernel.LargeMoveKernelOptions();
        ko.useRegraftMode = false;
        // create a dummy factor graph for remaining initialization
        PhylogeneticFactorGraph _dummy = PhylogeneticFactorGraph.createSingleCategoryFromStationaryProcess(trueTree.reRootAtArbitraryInternalNode(), this.rateMtx, this.dataset);
        // Each path restarts from the true tree, so paths are separate walks that move away from
        // it step by step.
        for (int i = 0; i < nPaths; i++) { 
            LogInfo.track("Processing path "+(i+1)+"/"+nPaths);
            LargeMoveKernel.LargeMoveParticle lmp = new LargeMoveKernel.LargeMoveParticle(trueTree, 10000, Double.NaN, Double.NaN, Double.NaN, Double.NaN);

            for (int j = 0; j < nIterPerPath; j++) {
                // A new kernel is built around the current particle at every step, reusing the
                // potentials of the dummy graph built once above.
                LargeMoveKernel lmk = new LargeMoveKernel(ko, new FastPriorPrior.SimplePriorOptions(), lmp, 
                        _dummy.potentials.categoryPriors,
                        _dummy.potentials.rateMatrices,
                        this.dataset,
                        _dummy.potentials.stationaryDistributions,
                        _dummy.potentials.observationErrorProbability,
                        null);
                // next returns a pair whose first element is the moved particle; it becomes the
                // state for the following step, and its tree is scored under path index i.
                lmp = (LargeMoveKernel.LargeMoveParticle) lmk.next(rand, lmp, false, largeMoves).getFirst();
                process(lmp.tree, i);
            }
            LogInfo.end_track();
        }
    }

    public void process(UnrootedTree t, final int path) {
        // Tree metrics depend only on t, so they are computed once and repeated across every
        // leaf's rows.
        Map<CladeMetrics.TreeMetric, Double> treeMetrics = CladeMetrics.computeTreeMetrics(trueTree, t);
        // Each observed taxon is held out in turn, so one call writes leaves × tree metrics ×
        // error metrics rows to the points output.
        for (Taxon leaf : dataset.observations().keySet()) { // heldout leaf
            Map<ErrorMetric, Double> meanPred = predictives(t, leaf);
            for (CladeMetrics.TreeMetric tm : treeMetrics.keySet())
                for (ErrorMetric em : meanPred.keySet()) {
                    out.write(
                            "points", 
                            "path", path,
                            "treeMetricType", tm,
                            "errorMetricType", em,
                            "treeMetric", treeMetrics.get(tm),
                            "errorMetric", meanPred.get(em));
                }
        }
    }

    /**
     * Replaces leaf's data with the uniform rows, builds a single-category factor graph on t
     * rerooted at an internal node, and compares the leaf's per-site posterior with its true
     * observation. Example: one site whose truth is one-hot on character 2 with posterior 0.8
     * there gives a cross-entropy term of log 0.8 ≈ -0.223 and a predictive probability of 0.8;
     * with several sites both are averaged over nSites.
     */
    public Map<ErrorMetric, Double> predictives(UnrootedTree t, Taxon leaf) {
        Map<ErrorMetric, Double> result = new HashMap<ErrorMetric, Double>();
        // The real observation is read from the dataset, which stays unchanged; only the new map
        // holds the uniform rows.
        double[][] truth = dataset.observations().get(leaf);
        Map<Taxon, double[][]> map = new HashMap<Taxon, double[][]>();
        for (Taxon t2 : dataset.observations().keySet())
            if (!t2.equals(leaf))
                map.put(t2, this.dataset.observations().get(t2));
            else
                map.put(t2, unobserved);
        Observations restriced = new TestRealData.SimpleObservations(map);
        PhylogeneticFactorGraph pfg = PhylogeneticFactorGraph.createSingleCategoryFromStationaryProcess(t.reRootAtArbitraryInternalNode(), this.rateMtx, restriced);

        // Used for its site and character counts; per-site posteriors come from
        // posteriorOverCharacters.
        MSCUnaryScaledFactor posterior = pfg.getNodePosterior(leaf);

        double resultKL = 0;
        double resultPred = 0;
        for (int s = 0; s < posterior.nSites; s++) {
            double[] sitePost = pfg.posteriorOverCharacters(leaf, s);
            for (int x = 0; x < posterior.nCharacters; x++) {
                // Truth rows weight the posterior, so a soft observation mixes several characters'
                // log posteriors.
                resultKL += truth[s][x] * Math.log(sitePost[x]);
                resultPred += truth[s][x] * sitePost[x];
            }
        }

        result.put(ErrorMetric.NEG_CROSS_ENTROPY, resultKL/posterior.nSites);
        result.put(ErrorMetric.PRED_PROB, resultPred/posterior.nSites);

        return result;
    }
}
