/*
 * Generates a synthetic phylogenetic dataset, rebuilds trees from its observed alignment with the
 * method chosen by inferenceType, and reports how far the rebuilt trees are from the generating
 * tree. Each InferenceType fills a TreeDistancesProcessor with samples. run then takes the
 * processor's consensus tree and, when one exists, its mode, and writes one metrics row per
 * rebuilt tree and clade metric. IO.run fills the option fields before run, and run must set data,
 * msa and rateMtx before doIt because the inference types read them.
 */
package conifer.ml.tests;

import conifer.data.DataModel;
import conifer.data.DataOptions;
import conifer.data.PhylogeneticData;
import conifer.fastmetrics.CladeMetrics;
import conifer.fastpf.FastParticle;
import conifer.fastpf.FastPriorPrior;
import conifer.fastpf.TaxaOrderHeuristic;
import conifer.largemove.LargeMoveKernel;
import conifer.largemove.TestClimbLikelihood;
import conifer.multicategories.PhylogeneticFactorGraph;
import conifer.spr.SPROperator;

import ev.poi.processors.TreeDistancesProcessor;
import ev.to.MrBayes;

import fig.basic.Option;
import fig.basic.OptionSet;

import gep.util.OutputManager;

import goblin.Taxon;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import ma.RateMatrixLoader;
import ma.SequenceType;

import nuts.io.IO;

import pty.UnrootedTree;
import pty.io.Dataset;
import pty.smc.LazyParticleFilter;
import pty.smc.ParticleFilter;
import pty.smc.models.CTMC;

public class TestSynthData implements Runnable {

	@OptionSet(name = "data")
	public DataOptions syntheticOptions = new DataOptions();

	@Option
	public Random rand = new Random(1);
	
	@OptionSet(name = "largeK")
	public LargeMoveKernel.LargeMoveKernelOptions largeKernelOptions = new LargeMoveKernel.LargeMoveKernelOptions();
	
	@OptionSet(name = "prior")
	public FastPriorPrior.SimplePriorOptions priorOptions = new FastPriorPrior.SimplePriorOptions();
	
	@OptionSet(name = "pf")
	public ParticleFilter pf = new ParticleFilter();
	
	@Option
	public InferenceType inferenceType = InferenceType.NEW;
	
	@OptionSet(name = "mb")
	public MrBayes mb = new MrBayes();
	
	@OptionSet(name = "oldpfo")
	public FastPriorPrior.FastPriorPriorOptions pfKernelOptions = new FastPriorPrior.FastPriorPriorOptions();
	
	@OptionSet(name = "lazyPF")
	public LazyParticleFilter.ParticleFilterOptions pfOptions = new LazyParticleFilter.ParticleFilterOptions();

	/**
	 * Each constant implements doIt against the instance's fields and returns the processor that
	 * collected its samples.
	 */
	public static enum InferenceType {
		MB {
			@Override
			TreeDistancesProcessor doIt(TestSynthData instance) {
				// Samples from the generated data's alignment, treated as RNA, and reads the
				// sampled trees into tdp.
				instance.mb.computeSamples(instance.data.getMsa(), SequenceType.RNA);
				final TreeDistancesProcessor tdp = new TreeDistancesProcessor();
				instance.mb.processMrBayesTrees(tdp, 1);
				instance.mb.cleanUpMrBayesOutput();
				return tdp;
			}
		},
		OLD {
			@Override
			TreeDistancesProcessor doIt(TestSynthData instance) {
				final TreeDistancesProcessor tdp = new TreeDistancesProcessor();
				// Taxa are ordered by a heuristic on the observations; the fast particle and the
				// lazy filter then sample trees in that order.
				final List<Taxon> order = TaxaOrderHeuristic.heuristicOrder(instance.msa.observations());
				// A DNA CTMC over msa's sites, built independently of rateMtx.
				CTMC ctmc = CTMC.SimpleCTMC.dnaCTMC(instance.msa.nSites());
				final FastParticle fp = FastParticle.initFastParticle(instance.msa.observations(), ctmc, order);				
				final FastPriorPrior fpp = new FastPriorPrior(fp, instance.pfKernelOptions, instance.priorOptions);
				final LazyParticleFilter<FastParticle> filter = new LazyParticleFilter<>(fpp, instance.pfOptions);
				filter.sample(tdp);
				return tdp;
			}
			
		},
		NEW {
			@Override
			TreeDistancesProcessor doIt(TestSynthData instance) {
				final TreeDistancesProcessor tdp = new TreeDistancesProcessor();
				final List<Taxon> order = TaxaOrderHeuristic.heuristicOrder(instance.msa.observations());
				// The first three taxa in heuristic order seed a star tree, so at least three taxa
				// are needed.
				final LargeMoveKernel.LargeMoveParticle init = TestClimbLikelihood.starInit(order.subList(0, 3), instance.rand, instance.msa.observations().keySet().size());
				PhylogeneticFactorGraph pfg = PhylogeneticFactorGraph.createSingleCategoryFromStationaryProcess(SPROperator.starInitialization(order.subList(0, 3), 0.2), instance.rateMtx, instance.msa);
				// The graph is built only to supply potentials and observations to the kernel. 0
				// is passed where TestHoldOut passes the graph's observationErrorProbability,
				// followed by the heuristic taxa order.
				LargeMoveKernel lmk = new LargeMoveKernel(instance.largeKernelOptions, instance.priorOptions, init, 
		        		pfg.potentials.categoryPriors,
		        		pfg.potentials.rateMatrices,
		        		pfg.observations,
		        		pfg.potentials.stationaryDistributions,
		        		0, order);
				instance.pf.sample(lmk, tdp);
				return tdp;
			}
		},
		;
		
		abstract TreeDistancesProcessor doIt(TestSynthData instance);
	}
	
	public static void main(String[] args) {
		IO.run(args, new TestSynthData());
	}
	
	protected double[][] rateMtx;
	private PhylogeneticData data;
	private Dataset msa;
	
	@Override
	public void run() {
		data = DataModel.GENERATED.loadDataset(syntheticOptions);
		msa = (Dataset) data.getObservedTaxonIndexData();
		// Must be set before doIt because NEW builds its factor graph with it.
		rateMtx = RateMatrixLoader.k2p();
		TreeDistancesProcessor tdp = inferenceType.doIt(this);
		Map<String,UnrootedTree> recons = new HashMap<>();
		
		UnrootedTree consensus = tdp.getConsensus(true);
		recons.put("consensus", consensus);
		// The mode may be absent, in which case only the consensus is scored.
		if (tdp.getMode() != null) {
			UnrootedTree ml = tdp.getMode().getUnrooted();
			recons.put("maxLikelihood", ml);
		}
		
		final OutputManager output = new OutputManager();
		// recons is a HashMap, so method rows can come out in any order.
		for (String method : recons.keySet()) {
			// Every rebuilt tree is compared with the phylogeny that generated the data.
			Map<CladeMetrics.TreeMetric, Double> metrics = CladeMetrics.computeTreeMetrics(data.getPhylogeny(), recons.get(method));
			for (CladeMetrics.TreeMetric m : metrics.keySet()) {
				output.printWrite("metrics", "method", method, "metric", m, "value", metrics.get(m));
			}
		}
		output.close();
	}
}
