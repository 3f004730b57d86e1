/*
 * Runs expectation–maximisation for a reversible rate matrix on a phylogenetic dataset with
 * held-out characters, computing the E-step in two ways for comparison. run loads the data from
 * the static options and calls runEM. runEM starts from an HKY85 matrix and repeats 100 times:
 * oldEStep sums per-site exact tree sum-product results into expected statistics, newEStep
 * computes the same kind of statistics from one multi-site factor graph, and fitting the
 * exponential family to oldEStep's statistics gives the next rate matrix. Both E-steps log a
 * log-normaliser and a held-out log-likelihood. SimpleObservations wraps a taxon-to-matrix map as
 * a Dataset.
 */
package conifer.ml.tests;

import conifer.ml.CTMCExpFam;
import conifer.ml.ExpectedStatistics;
import conifer.ml.OptimizationOptions;
import conifer.ml.data.PhylogeneticHeldoutDataset;
import conifer.ml.extractors.IdentityExtractor;
import conifer.multicategories.PhylogeneticFactorGraph;

import galvavia.algo.FactorGraphSumProduct;
import galvavia.factor.multisitecat.MSCUnaryScaledFactor;
import galvavia.factor.multisitecat.MSCUtils;

import fig.basic.LogInfo;
import fig.basic.Pair;

import goblin.Taxon;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import ma.RateMatrixLoader;

import nuts.io.IO;
import nuts.math.GMFct;
import nuts.math.TreeSumProd;
import nuts.tui.Table;
import nuts.util.Arbre;
import nuts.util.CollUtils;
import nuts.util.CounterMap;

import pty.io.Dataset;
import pty.learn.DiscreteBP;
import pty.smc.models.CTMC;

public class TestRealData implements Runnable {

	/**
	 * Static so that main can register it with IO.run under the phyloData prefix before run reads
	 * it.
	 */
	public static PhylogeneticHeldoutDataset.PhylogeneticHeldoutDatasetOptions phyloDataOptions = new PhylogeneticHeldoutDataset.PhylogeneticHeldoutDatasetOptions();
	
	public static void main(String[] args) {
		IO.run(args, new TestRealData(), "phyloData", phyloDataOptions);
	}
	
	/**
	 * Exponential-family model over characters; runEM creates it, and both E-steps need it to
	 * construct ExpectedStatistics.
	 */
	private CTMCExpFam<Character> frrm;
	private PhylogeneticHeldoutDataset phyloData;

	@Override
	public void run() {
		phyloData = PhylogeneticHeldoutDataset.loadData(phyloDataOptions);
		
		runEM();
	}

    /**
     * For each site, builds a tree graphical model for the current matrix and runs exact
     * sum-product. Each pass sums log Z, adds root marginals as initial values, sums the
     * parent-child endpoint expectations per child taxon across sites, and scores held-out leaf
     * characters. After all sites, each child's summed counts become one marginalized-path
     * contribution using its branch length.
     */
    private ExpectedStatistics<Character> oldEStep(double[][] currentRateMtx) {
        // One-element arrays serve as running totals of held-out log probabilities.
        final double[] perplexity = new double[1];
        final double[] baselinePerplexity = new double[1];
        final Map<Taxon, CounterMap<Character, Character>> counts = CollUtils.map();

        LogInfo.track("old method");
        ExpectedStatistics<Character> currentStats = new ExpectedStatistics<Character>(this.frrm);
		CTMC.SimpleCTMC ctmc = new CTMC.SimpleCTMC(currentRateMtx, phyloData.obs.nSites());
		double logNorm = 0;
		for (int site = 0; site < phyloData.obs.nSites(); site++) {
		    try {
    			GMFct<Taxon> pots = DiscreteBP.toGraphicalModel(phyloData.rootedTree, ctmc, phyloData.obs, site);
    			LogInfo.logs("starting site "+(site+1)+"/"+ phyloData.obs.nSites());

    			TreeSumProd<Taxon> tsp = new TreeSumProd<Taxon>(pots);
    			logNorm += tsp.logZ();

    			GMFct<Taxon> moments = tsp.moments();
			
    			for (Character character : this.phyloData.indexer.objects()) {

    				char c = character;
    				int i = this.phyloData.indexer.o2i(c);
    				// Root marginal for character index i, added once per site so that initial
    				// counts accumulate across sites.
    				currentStats.addInitialValue(c, moments.get(this.phyloData.rootedTree.topology().getContents(), i));
    			}
			
    			for (Arbre<Taxon> subt : this.phyloData.rootedTree.topology().nodes()) {
    				if (!subt.isRoot()) {
    					CounterMap<Character, Character> endPointCounts = new CounterMap<>();
					
    					// The 4×4 loop reads indexer states 0 to 3 only.
    					for (int pindex = 0; pindex < 4; pindex++) {
    						for (int cindex = 0; cindex < 4; cindex++) {
    							endPointCounts.incrementCount(this.phyloData.indexer.i2o(pindex), this.phyloData.indexer.i2o(cindex), 
    									moments.get(subt.getParent().getContents(), subt.getContents(), pindex, cindex));
	
    						}
    					}
    					// Keyed by the child taxon, so each branch is identified by its lower
    					// endpoint, which the later branch-length lookup relies on.
    					CollUtils.getNoNull(counts, subt.getContents(), new CounterMap<Character, Character> ()).incrementAll(endPointCounts);
    				}
    			}
			
    			for (Taxon taxon : this.phyloData.rootedTree.topology().leaveContents()) {
    				Pair<Taxon, Integer> key = Pair.makePair(taxon, site);
    				if (this.phyloData.heldOut.heldout.containsKey(key)) {
    					int correct = this.phyloData.heldOut.heldout.get(key);
    					perplexity[0] += Math.log(
    							moments.get(taxon, correct));
    					// Adds log 0.25 per held-out entry, a uniform guess over four states.
    					// Example: held-out probabilities 0.5 and 0.25 give a perplexity of -(log
    					// 0.5 + log 0.25) ≈ 2.08 against a baseline of about 2.77.
    					baselinePerplexity[0] += Math.log(0.25);
    				}
    			}
		    } catch (Exception e) {
		        // Checked exceptions from the per-site computation stop the E-step as unchecked
		        // ones.
		        throw new RuntimeException(e);
		    }
		}
		// Closes the old method track; the second end_track closes the E steps track opened by
		// runEM, so oldEStep must be called inside it.
		LogInfo.end_track();
		LogInfo.logsForce("old method logz = "+logNorm);
		LogInfo.end_track();
		
		LogInfo.track("Expected counts");
		int brIndex = 0;
		// Each branch's counts are already summed over all sites, so addMarginalizedPath runs once
		// per branch rather than once per site and branch.
		for (Taxon tax : counts.keySet()) {
			LogInfo.logs("starting branch "+(brIndex++ + 1)+"/"+ counts.size());
			currentStats.addMarginalizedPath(counts.get(tax), currentRateMtx, this.phyloData.rootedTree.branchLengths().get(tax));
		}
		LogInfo.end_track();
		// Both totals are negated, so larger values mean worse prediction.
		LogInfo.logsForce("baseline = "+(-baselinePerplexity[0]));
		LogInfo.logsForce("perplexity = "+(-perplexity[0]));
		
		return currentStats;
    }	

	/**
	 * Feature extraction must run before any ExpectedStatistics is built from frrm. Each iteration
	 * runs both E-steps on the same matrix, fits a reversible model to oldEStep's statistics with
	 * null as the third argument, and replaces the matrix with the fitted one.
	 */
	public void runEM() {
		OptimizationOptions optimizationOptions = new OptimizationOptions();

		this.frrm = new CTMCExpFam<Character>(this.phyloData.indexer);
		
		Collection extractors = Collections.singleton(new IdentityExtractor<Character>());
		this.frrm.extractUnivariateFeatures(extractors);
	    this.frrm.extractReversibleBivariateFeatures(extractors);
	    
		// Matrix for the first E-step only; every later iteration overwrites it with the fitted
		// one.
		double[][] currentRateMtx = RateMatrixLoader.hky85(1.0, 1.0);
		LogInfo.logsForce(Table.toString(currentRateMtx));

		for (int emIter = 0; emIter < 100; emIter++) {
			LogInfo.track("E steps");
			ExpectedStatistics<Character> oldStat = this.oldEStep(currentRateMtx);
			this.newEStep(currentRateMtx);
			
			CTMCExpFam.LearnedReversibleModel currentModel = this.frrm.fitReversibleModel(optimizationOptions, oldStat, null);
			currentRateMtx = currentModel.getRateMatrix();
			LogInfo.logsForce(Table.toString(currentRateMtx));
		}

	}

	/**
	 * Builds one single-category factor graph over all sites with the current matrix and reads
	 * moments from its sum-product calculator. Root moments per site become initial values, and
	 * each parent-child pairwise expectation becomes one marginalized path per branch. Held-out
	 * leaf characters are scored by their posterior moment. log Z and the held-out score are
	 * logged for comparison with oldEStep.
	 */
	private ExpectedStatistics<Character> newEStep(double[][] currentRateMtx) {

		ExpectedStatistics<Character> currentStats = new ExpectedStatistics<Character>(this.frrm);

		LogInfo.track("Starting new method");
		PhylogeneticFactorGraph pfg = PhylogeneticFactorGraph.createSingleCategoryFromStationaryProcess(this.phyloData.rootedTree, currentRateMtx, this.phyloData.obs);
		
		FactorGraphSumProduct<Taxon> fgsp = pfg.getSumProductPosteriorCalculator();
		LogInfo.logsForce("new method: " + fgsp.logZ());

		Taxon root = (Taxon) this.phyloData.rootedTree.topology().getContents();
		MSCUnaryScaledFactor rFactor = (MSCUnaryScaledFactor) fgsp.moment(root);
		// Multi-category graphs are rejected because every read below takes category 0.
		if (rFactor.nCategories != 1)
			throw new RuntimeException();
		for (int site = 0; site < pfg.nSites; site++) {
			for (int i = 0; i < pfg.nCharacters; i++) {
				currentStats.addInitialValue(currentStats.model.stateIndexer.i2o(i), rFactor.get(site, 0, i));
			}
		}

		for (Arbre<Taxon> tax : phyloData.rootedTree.topology().nodes()) {
			if (!tax.isRoot()) {
				Taxon node = tax.getContents();
				Taxon parent =(Taxon) tax.getParent().getContents(); 
				double[][][] marginal = MSCUtils.pairwiseExpectations(fgsp, parent, node);
				// marginal[0] is the category-0 slice, passed with the child's branch length.
				currentStats.addMarginalizedPath(marginal[0], currentRateMtx, this.phyloData.rootedTree.branchLengths().get(node));
			}
		}


		double perplexity = 0;
		for (Taxon taxon : this.phyloData.rootedTree.topology().leaveContents()) {
			MSCUnaryScaledFactor factor = (MSCUnaryScaledFactor) fgsp.moment(taxon);
			for (int site = 0; site < this.phyloData.obs.nSites(); site++) {
				Pair<Taxon, Integer> key = Pair.makePair(taxon, site);
				if (this.phyloData.heldOut.heldout.containsKey(key)) {
					int correct = this.phyloData.heldOut.heldout.get(key);
					// Logged without negation, so its sign is opposite to oldEStep's logged
					// perplexity.
					perplexity += Math.log(factor.get(site, 0, correct));
				}
			}
		}
		LogInfo.logsForce("perp = "+perplexity);
		LogInfo.end_track();
		
		return currentStats;
	}




	/**
	 * Dataset view over a taxon-to-matrix map; TestHoldOut uses it to substitute one taxon's rows.
	 * The map reference is stored as given, so later changes to that map show through here.
	 */
	public static class SimpleObservations implements Dataset {

		private final Map<Taxon,double[][]> observations;

		public SimpleObservations(Map<Taxon,double[][]> observations) {
			super();
			this.observations = observations;
		}

		@Override
		public int nSites() {
			// Reads one taxon's matrix picked from the map, so all taxa are assumed to have the
			// same number of sites.
			return CollUtils.pick(this.observations.values()).length;
		}

		@Override
		public int nCharacter(int site) {
			// The character count at a site also comes from a single taxon's row.
			return CollUtils.pick(this.observations.values())[site].length;
		}

		@Override
		public Map<Taxon, double[][]> observations() {
			return this.observations;
		}

		@Override
		public boolean hasReferenceClusters() {
			// Reports no reference clusters, which matches getReferenceClusters returning null.
			return false;
		}

		@Override
		public Map<Taxon, String> getReferenceClusters() {
			return null;
		}

	}

}
