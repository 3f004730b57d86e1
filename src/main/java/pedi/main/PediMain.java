/*
 * Driver base class that lazily builds a simulated pedigree and genotype data set, hides part of
 * it as held-out truth, and scores inference beliefs against that truth. The first call to any
 * getter runs ensureLoaded, which derives the model recombination rate, simulates the pedigree and
 * genotypes, and holds out non-founders. It then picks a hidden disease locus and samples
 * affection statuses. The two loaded flags and the mutual calls between ensureLoaded and
 * ensurePhenotypesLoaded make all of this happen at most once per instance. Subclasses run
 * inference and pass beliefs to evaluate, which appends rows to per-run CSV summaries and
 * accumulates disease-locus distributions across calls.
 */
package pedi.main;

import galvavia.factor.multisites.MSUnaryMap;

import fig.basic.IOUtils;
import fig.basic.LogInfo;
import fig.basic.NumUtils;
import fig.basic.Option;
import fig.basic.OptionSet;
import fig.exec.Execution;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import nuts.io.CSV;
import nuts.io.IO;
import nuts.lang.ArrayUtils;
import nuts.util.CollUtils;
import nuts.util.MathUtils;

import pedi.BiAllelicDiploidGenotype;
import pedi.Genotype;
import pedi.Genotypes;
import pedi.Individual;
import pedi.Model;
import pedi.PedigreeUtils;
import pedi.RegularPedigree;
import pedi.factor.FactorEncodings;
import pedi.factor.PedigreeNode;
import pedi.pheno.DiseasePhenotypes;
import pedi.pheno.DiseaseTypes;
import pedi.simulator.DataSimulator;
import pedi.simulator.DataSimulatorOptions;
import pedi.simulator.WFSimulator;
import pedi.simulator.WFSimulatorOptions;

public abstract class PediMain implements Runnable {

	/**
	 * Static switch for the interleaved layout: the marker count becomes 2n+1, even sites are
	 * candidate disease positions and odd sites are scored as markers; when it is on, only the
	 * NEW_RECESSIVE and NEW_RECESSIVE2 disease types are accepted.
	 */
	@Option
	public static boolean newLinkageModel = true;
	
	
	@OptionSet(name = "wf")
	public WFSimulatorOptions wfSimulatorOptions = new WFSimulatorOptions();

	@OptionSet(name = "pedsim")
	public DataSimulatorOptions pedsimOptions = new DataSimulatorOptions();

	@OptionSet(name = "model")
	public PedigreeModelOptions options = new PedigreeModelOptions();

	@OptionSet(name = "pheno")
	public PhenotypeOptions phenoOptions = new PhenotypeOptions();

	@OptionSet(name = "pen")
	public PenetranceParameters penOptions = new PenetranceParameters();
	
	/**
	 * Three penetrance values, defaulting to 0, 0 and 1, which ensureLoaded exposes through the
	 * static globalPenetranceParams.
	 */
	public static class PenetranceParameters {
		@Option public double p0 = 0.0;
		@Option public double p1 = 0.0;
		@Option public double p2 = 1.0;
	}
	
	/**
	 * Null until ensureLoaded runs, then the same object as penOptions of the instance that loaded
	 * first.
	 */
	public static PenetranceParameters globalPenetranceParams;
	
	/**
	 * Each genotyped non-founder is held out independently with this probability; founders are
	 * never held out.
	 */
	@Option
	public double probabilityInternalNodeHeldout = 0.5;

	@Option
	public boolean saveReconstructions = false;
	
	/**
	 * Fixed seed, so the same individuals are held out on every run with the same options.
	 */
	@Option
	public Random heldoutRandom = new Random(1);
	
	@Option
	public DataSource dataSource = DataSource.WF;

	@Option
	public String pedigreePath = "";
		
	private RegularPedigree pedigree;
	private Genotypes data;
	private DiseasePhenotypes phenotypes;

	private boolean pedigreeAndDataLoaded = false;
	private boolean phenotypesLoaded = false;
	/**
	 * One row per site: [1,0] everywhere except [0,1] at trueDiseasePosition; stays null until
	 * sampleDiseaseLocus runs.
	 */
	private double[][] diseaseLocusIndics = null;
	private int trueDiseasePosition;
	private Map<Individual, Boolean> affections;

	/**
	 * Runs once; every public getter goes through here, so the first getter call triggers
	 * simulation, holdout and phenotype sampling.
	 */
	private void ensureLoaded() {
		if(pedigreeAndDataLoaded) return;

		globalPenetranceParams = penOptions;
		// The model rate is the simulator rate shrunk by recombPenalty, e.g. 0.01 / 100000 = 1e-7.
		options.recombRate = pedsimOptions.recombRate() / options.recombPenalty;
		if(newLinkageModel) {
			if(!(phenoOptions.diseaseType == DiseaseTypes.NEW_RECESSIVE || phenoOptions.diseaseType == DiseaseTypes.NEW_RECESSIVE2)) throw new RuntimeException();
			// Makes room for a candidate disease slot on both sides of each marker: 3 markers
			// become 7 sites. This must happen before loadWF reads nMarkers.
			pedsimOptions.nMarkers = 2 * pedsimOptions.nMarkers + 1;
		}

		if (this.dataSource == DataSource.WF) {
			loadWF();
		} else if (this.dataSource == DataSource.LOAD) {
			loadFromFile();
		} else {
			throw new RuntimeException();
		}

		// Holdout follows loading because it needs both the pedigree founders and the genotyped
		// individuals.
		holdOutData();

		// The flag is set before phenotypes load because ensurePhenotypesLoaded calls back into
		// this method; setting it afterwards would recurse.
		pedigreeAndDataLoaded = true;
		
		ensurePhenotypesLoaded(); 
	}
	
	/**
	 * Each getter triggers lazy loading; the phenotype argument is null when usePhenotypeModel is
	 * off, because phenotypes is then never assigned.
	 */
	public Model getModel() {
		return new Model(getPedigree(), getData(), options, getPhenotype());
	}
	
	public DiseasePhenotypes getPhenotype() {
		ensurePhenotypesLoaded();
		return phenotypes;
	}
	
	/**
	 * Uses the held-out genotype when present, otherwise the observed one. The second indicator
	 * matrix marks column 0 at every site, so only the true disease site carries column 1.
	 */
	private boolean sampleAffection(Individual i, double[][] diseaseLocusIndics) {
		double[][][] dis = new double[2][][];
		dis[0] = diseaseLocusIndics;
		double[][] temp = new double[data.genomeSize()][2]; 
		dis[1] = temp;
		for(int j = 0; j < data.genomeSize();j++) {
			temp[j][0] = 1;
		}
		
		return phenoOptions.diseaseType.sampleAffection(phenoOptions.affectionRand, forceGet(i).getHeldoutAlleleIndicator(0), forceGet(i).getHeldoutAlleleIndicator(1), dis);
	}
	
	/**
	 * Throws if called twice, so the true locus cannot be redrawn. The choice is logged and
	 * written to trueDiseaseLocus.txt for later comparison.
	 */
	private void sampleDiseaseLocus() {
		if(this.diseaseLocusIndics != null) throw new RuntimeException();
		this.diseaseLocusIndics = new double[data.genomeSize()][2];
		if(newLinkageModel) {
			// Only even sites can hold the disease: 7 sites give nFlanks = 4 and positions 0, 2, 4
			// or 6.
			int nFlanks = data.genomeSize() / 2 + 1;
			trueDiseasePosition = 2 * phenoOptions.diseaseLocusRand.nextInt(nFlanks);
		}
		else {
			trueDiseasePosition = phenoOptions.diseaseLocusRand.nextInt(data.genomeSize());
		}
		LogInfo.logsForce("trueDiseaseLocus=" + trueDiseasePosition);
		IO.writeToDisk(new File(Execution.getFile("trueDiseaseLocus.txt")), "" + trueDiseasePosition);
		for(int site = 0; site < data.genomeSize(); site++) {
			diseaseLocusIndics[site][site == trueDiseasePosition ? 1 : 0] = 1;
		}
	}

	public Map<Individual, Boolean> getAffections() {
		ensurePhenotypesLoaded();
		return affections;
	}
	
	/**
	 * Returns at once when phenotypes are off, so affections and phenotypes stay null in that
	 * case.
	 */
	private void ensurePhenotypesLoaded() {
		if(phenotypesLoaded || !phenoOptions.usePhenotypeModel) return;
		
		
		ensureLoaded();
		// Checked again because ensureLoaded ends by calling this method, which may already have
		// finished the work.
		if(phenotypesLoaded) return;
		
		LogInfo.track("Preparing affection data", true);
		
		sampleDiseaseLocus();

		affections = new HashMap<>();		
		// The two marker edits bracket the sampling loop, so affections are drawn while the even
		// sites are still present and the disease site is set.
		if(newLinkageModel) data.setHiddenMarkersToOne(trueDiseasePosition);
		for(Individual i : getPedigree().individuals()) {
			// An affection is kept only when the draw exceeds the holdout probability; with the
			// default 0.8, about one in five individuals has an entry. Missing keys mean the
			// status is unobserved.
			if(phenoOptions.affectionHeldOutRand.nextDouble() > phenoOptions.probabilityAffectionHeldout) {
				affections.put(i, sampleAffection(i, diseaseLocusIndics));
			}
		}
		if(newLinkageModel) data.removeEvenMarkers();
		
		LogInfo.logs("Affection observed for " + affections.keySet().size() + " of " + getPedigree().individuals().size() + " individuals");
		Collection<Individual> affected = (CollUtils.invert(affections).get(true));
		// The inverted map has no true entry when nobody is affected, so null counts as zero.
		LogInfo.logs("Of these, " + (affected == null ? 0 : affected.size()) + " are affected");

		phenotypes = new DiseasePhenotypes(phenoOptions.diseaseType, affections);
		
		phenotypesLoaded = true;
		
		LogInfo.end_track();
	}
	
	/**
	 * Returns null for an individual that was not held out; forceGet relies on this.
	 */
	private BiAllelicDiploidGenotype getHeldout(Individual n) {
		return (BiAllelicDiploidGenotype) data.getHeldoutGenotype(n);
	}
	
	private BiAllelicDiploidGenotype forceGet(Individual n) {
		BiAllelicDiploidGenotype result = getHeldout(n);
		if(result != null) return result; 
		return (BiAllelicDiploidGenotype) data.getGenotype(n);
	}

	private void loadFromFile() {
		throw new RuntimeException();
	}
	
	private File evaluateDir = null;

	private PrintWriter genoEvalSummary = null;
	private PrintWriter haploEvalSummary = null;
	private PrintWriter phenoEvalSummary = null;
	
	/**
	 * Pairs keys with values by position, e.g. [Method, Iter] and [MFBP, 0] give
	 * "Method=MFBP,Iter=0"; throws when the list sizes differ.
	 */
	public String join(List descriptionKeys, List descriptionValues) {
		StringBuilder result = new StringBuilder();
		int size;
		if((size = descriptionKeys.size()) != descriptionValues.size()) throw new RuntimeException();
		for(int i = 0; i < size; i++) {
			result.append("" + descriptionKeys.get(i) + "=" + descriptionValues.get(i) + (i == size - 1 ? "" : ","));
		}
		return result.toString();
	}
	
	/**
	 * Haplotypes are always scored; the disease locus is scored twice, once for this call's
	 * beliefs and once for the running sum over all calls.
	 */
	public void evaluate(MSUnaryMap<PedigreeNode> beliefs, List descriptionKeys, List descriptionValues) {
		evaluateHaplotypes(beliefs, descriptionKeys, descriptionValues);
		if(phenoOptions.usePhenotypeModel) {
			
			double[][] guesses = beliefs.getUnaryArray(PedigreeNode.createDiseaseNode(0));
			double[] dist = new double[guesses.length];
			// Turns each site's disease-node belief into mass away from state 0, then normalizes
			// across sites: rows [0.9,0.1] and [0.7,0.3] give 0.1 and 0.3, which become 0.25 and
			// 0.75.
			for(int i = 0; i < guesses.length; i++) dist[i] = 1 - guesses[i][0];
			NumUtils.normalize(dist);
			
			
			
			evaluateDiseaseLocus(descriptionKeys, descriptionValues, dist);
			
			// Sized on the first call; later calls must pass beliefs with the same number of
			// sites.
			if(cumulative == null) cumulative = new double[dist.length];
			
			for(int i=  0; i < cumulative.length; i++) cumulative[i] += dist[i];
			
			double[] current = cumulative.clone();
			NumUtils.normalize(current);
			
			// Rewrites the caller's first description value in place, e.g. "MFBP" becomes
			// "MFBP-cumulative", so the list must support set and the change stays visible to the
			// caller.
			descriptionValues.set(0, descriptionValues.get(0) + "-cumulative");

			evaluateDiseaseLocus(descriptionKeys, descriptionValues, current);
		}
	}
	private double[] cumulative = null;
	
	public void evaluateDiseaseLocus(List descriptionKeys, List descriptionValues, double[] dist) {
		
		// Copied so that zeroing odd sites and normalizing never alter the caller's array or the
		// running sum.
		dist = dist.clone();
		
		// Odd sites are markers under the interleaved layout, so their mass is removed before
		// renormalizing.
		if(newLinkageModel) for(int i = 0; i < dist.length; i++) if(i % 2 == 1) dist[i] = 0;
		NumUtils.normalize(dist);
		
		LogInfo.track("diseaseLocusEval(" + join(descriptionKeys, descriptionValues) + ")", true);

		// The summary file and its header come from the first call's keys; later calls only append
		// rows.
		if (phenoEvalSummary == null) {
			phenoEvalSummary = IOUtils.openOutHard(Execution.getFile("phenotypesEvaluationSummary.csv"));
			List<String> csvHead = new ArrayList<String>(descriptionKeys);
			csvHead.add("minPred");
			csvHead.add("truePos");
			csvHead.add("guessPos");
			csvHead.add("dist");
			csvHead.add("dist1");
			csvHead.add("dist10");
			csvHead.add("dist100");
			csvHead.add("perplexity");
			csvHead.add("rank");
			csvHead.add("normalizedRank");

			phenoEvalSummary.println(CSV.header(csvHead));
		}

		int truePosition = trueDiseasePosition;
		

		// Becomes infinity when the true site has zero mass.
		double perplexity = 1.0 / dist[truePosition];
		int guess = MathUtils.argmax(dist);
		double rank = findRank(dist, truePosition);
		double normalizedRank  = rank / dist.length;

		LogInfo.logs("Truth=" + truePosition);
		LogInfo.logs("Guess=" + guess);
		LogInfo.logs("Perplexity=" + perplexity);
		LogInfo.logs("NormalizedRank=" + normalizedRank);
		
		double minPred = ArrayUtils.min(dist);

		List<String> csvBody = new ArrayList<String>(descriptionValues);
		csvBody.add(""+minPred);
		csvBody.add(""+truePosition);
		csvBody.add(""+guess);
		// Absolute site distance, plus copies capped at 1, 10 and 100: truth 4 and guess 10 give
		// 6, 1, 6 and 6.
		csvBody.add("" + Math.abs(truePosition - guess));
		csvBody.add("" + Math.min(1, Math.abs(truePosition - guess)));
		csvBody.add("" + Math.min(10, Math.abs(truePosition - guess)));
		csvBody.add("" + Math.min(100, Math.abs(truePosition - guess)));
		csvBody.add(""+perplexity);
		csvBody.add(""+rank);
		csvBody.add(""+normalizedRank);
		phenoEvalSummary.println(CSV.body(csvBody));
		phenoEvalSummary.flush();

		
		LogInfo.end_track();
	}
	
	/**
	 * Zero-based rank of the true site with ties averaged: sites above it, plus half of the other
	 * sites that tie with it. For [0.5,0.2,0.2,0.1] and truth 1, one site is larger and two are
	 * equal, giving 1 + 0.5 = 1.5.
	 */
	private double findRank(double[] dist, int truePosition) {
		double valueOfTruePos = dist[truePosition];
		double larger = 0;
		double equal = 0;
		for(double value : dist) {
			if(value > valueOfTruePos) larger++;
			if(value == valueOfTruePos) equal++;
		}

		return larger + (equal - 1) / 2;
	}

	/**
	 * Fraction of mismatched alleles between each site's argmax haplotype state, decoded through
	 * the factor encodings, and the held-out haplotypes. Founders and children of two founders are
	 * skipped; the result is NaN when nothing qualifies.
	 */
	private void evaluateHaplotypes(MSUnaryMap<PedigreeNode> beliefs, List descriptionKeys, List descriptionValues) {
		
		if(haploEvalSummary == null) {
			haploEvalSummary = IOUtils.openOutHard(Execution.getFile("haplotypesEvaluationSummary.csv"));

			List<String> csvHead = new ArrayList<String>(descriptionKeys);
			csvHead.add("haplotypeLoss");
			haploEvalSummary.println(CSV.header(csvHead));
		}
		double num = 0;
		double denom = 0;
		FactorEncodings fenc = this.getFactorEncodings();

		for(Individual n : data.heldoutIndividuals()) {
			if(pedigree.founders().contains(n)) continue;
			Individual m = pedigree.parent(n, 0);
			Individual f = pedigree.parent(n, 1);
			if(pedigree.founders().contains(m) && pedigree.founders().contains(f)) continue;
			BiAllelicDiploidGenotype truth = getHeldout(n);
			final PedigreeNode current = PedigreeNode.createHaplotypeNode(n);
			double[][] guesses = beliefs.getUnaryArray(current);
			for(int site = 0; site < guesses.length; site++ ) {
				// Even sites are disease slots under the interleaved layout and have no marker
				// truth to compare.
				if(newLinkageModel && site % 2 == 0) continue;

				int guessedHaplotype = ArrayUtils.argmax(guesses[site]); 

				int[] guessAlleles = {fenc.alleleCode(guessedHaplotype, 0), fenc.alleleCode(guessedHaplotype, 1)};
				int[] trueAlleles = {truth.getHeldoutHaplotype(site, 0), truth.getHeldoutHaplotype(site, 1)};
				
				// Compares the two chromosomes position by position, so swapped alleles count as
				// two errors.
				for(int i = 0; i < 2; i++) {
					boolean correct = guessAlleles[i] == trueAlleles[i];
					num += correct ? 0 : 1; 
					denom += 1;
				}
			}
		}
		LogInfo.logs("haplotypeEditLoss(" + join(descriptionKeys, descriptionValues) + ")=" + num / denom);

		List<String> csvBody = new ArrayList<String>(descriptionValues);
		csvBody.add(""+num / denom);
		haploEvalSummary.println(CSV.body(csvBody));
		haploEvalSummary.flush();
	}
	
	private void evaluateGenotypes(MSUnaryMap<PedigreeNode> beliefs, List descriptionKeys, List descriptionValues) {
		if(saveReconstructions && evaluateDir == null) {
			evaluateDir = new File(Execution.getFile("genotypeEvaluation"));
			evaluateDir.mkdir();
		}
		
		if(genoEvalSummary == null) {
			genoEvalSummary = IOUtils.openOutHard(Execution.getFile("genotypeEvaluationSummary.csv"));

			List<String> csvHead = new ArrayList<String>(descriptionKeys);
			csvHead.add("genotypeEditD");
			genoEvalSummary.println(CSV.header(csvHead));
		}
		
		FactorEncodings fenc = this.getFactorEncodings();
		double num = 0;
		double denom = 0;
		for(Individual n : data.heldoutIndividuals()) {
			PrintWriter out = null;
			if(saveReconstructions) {
				out = IOUtils.openOutHard(new File(evaluateDir, "indiv=" + n + "," + join(descriptionKeys, descriptionValues) + ".csv")); 
				out.println(CSV.header("truth", "guess", "editD", "posterior") + "\n");
			}
			Genotype trueGenotypes = data.getHeldoutGenotype(n);
			double[][] truths = trueGenotypes.getUnaryFactor();
			final PedigreeNode current = PedigreeNode.createHaplotypeNode(n);
			double[][] guesses = beliefs.getUnaryArray(current);
			for(int site = 0; site < guesses.length; site++ ) {
				double editD = fenc.mapGenotypeEditDistance(truths[site], guesses[site], out);
				num += editD;
				denom += 2.0;
			}
			if(saveReconstructions) out.close();
		}
		
		List<String> csvBody = new ArrayList<String>(descriptionValues);
		csvBody.add("" + num / denom);
		genoEvalSummary.println(CSV.body(csvBody));
		genoEvalSummary.flush();
	}
	
	/**
	 * The accessors below all force lazy loading before returning shared state.
	 */
	public FactorEncodings getFactorEncodings() {
		ensureLoaded();
		return data.getFactorEncodings();
	}

	public RegularPedigree getPedigree() {
		ensureLoaded();
		return pedigree;
	}
	
	public File getRecombRatesFile() {
		ensureLoaded();
		return recombRates;
	}
	
	public Map<Individual, Integer> getGenders() {
		ensureLoaded();
		return genders;
	}
	
	private File recombRates;
	private File pedigreeAndDataFile;
	private Map<Individual, Integer> genders;

	/**
	 * Simulates the pedigree into output.ped, takes the sexes from the simulator's reader, then
	 * writes a uniform recombination file for nSites sites. It then obtains founder haplotypes,
	 * two per founder, and simulates genotypes into data.ped.
	 */
	private void loadWF() {
		LogInfo.track("Generating WF pedigree", true);
		File pedigreeFile = new File(Execution.getFile("output.ped"));
		WFSimulator sim = new WFSimulator();
		pedigree = sim.simulate(wfSimulatorOptions.halfPopSize, 
				wfSimulatorOptions.nGenerations, wfSimulatorOptions.fractionTypedParents,
				wfSimulatorOptions.wfPedigreeRand, 
				wfSimulatorOptions.monogamous, 
				pedigreeFile);
		genders = sim.reader.getGenders();
		if(wfSimulatorOptions.render) PedigreeUtils.render(pedigreeFile);
		LogInfo.logsForce("Loaded:" + pedigree);
		LogInfo.end_track();
		RegularPedigree rp = RegularPedigree.getRegularPedigree(pedigree);
		int nSites = pedsimOptions.nMarkers;
		
		recombRates = new File(Execution.getFile("rates.rec"));
		// With real data the file is read from the working directory under the already adjusted
		// marker count, e.g. 7.haps.1.
		File founderHaps = pedsimOptions.useRealData ? new File("" + pedsimOptions.nMarkers+".haps.1") : new File(Execution.getFile("founders.hap"));
		
		if(pedsimOptions.useRealData && !founderHaps.exists()) {
			throw new RuntimeException("Real data file does not exist:" + founderHaps.getAbsolutePath());
		}
		
		DataSimulator.writeUniformRecombRateFile(recombRates, pedsimOptions.recombRate(), nSites);
		if(!pedsimOptions.useRealData) {
			// dataGenRand is shared with simulateData below, so the order of these two calls fixes
			// which draws each one gets.
			DataSimulator.writeUniformFounderHaplotypes(founderHaps, pedsimOptions.alleleFreq, rp.founders().size() * 2, nSites, pedsimOptions.dataGenRand);
		}
		pedigreeAndDataFile = new File(Execution.getFile("data.ped"));
		data = DataSimulator.simulateData(recombRates, founderHaps, pedigreeFile, pedigreeAndDataFile, pedsimOptions.dataGenRand);
	}

	public Genotypes getData() {
		ensureLoaded();
		return data;
	}
	
	/**
	 * Visits genotyped individuals in order and draws from heldoutRandom only for non-founders, so
	 * the set held out depends on that order and the seed.
	 */
	private void holdOutData() {
		LogInfo.track("Holding out:", true);
		int n = 0;
		for(Individual i : CollUtils.list(data.genotypedIndividuals())) {
			if(!pedigree.founders().contains(i) && heldoutRandom.nextDouble() < probabilityInternalNodeHeldout) {
				n++;
				LogInfo.logs("" + i);
				data.holdout(i);
			}
		}
		LogInfo.logs("" + n + " individuals held out");
		LogInfo.end_track();
	}
	
}
