/*
 * Builds synthetic mixture data from a prior, then runs a sampler on the data points alone and
 * reports a processor's output. nDPSliceSampler, the path main takes, draws 150 points from a
 * truncated nested Dirichlet-process prior over two-dimensional normal locations. It then samples
 * 10000 times with ExpectedTopLocation attached. stdSliceSampler does the same for a plain DP
 * mixture with a slice sampler and a printing processor, but main never calls it.
 */
package slice;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import slice.likelihood.NormalLocation;
import slice.likelihood.NormalMeanFixedVarLocationDist;
import slice.ndp.DistributionToken;
import slice.ndp.NDPLocation;
import slice.ndp.NDPLocationDistribution;
import slice.processor.ExpectedTopLocation;
import slice.processor.PrintSampleProcessor;
import slice.stickrep.DPMSample;
import slice.stickrep.DataGenerator;

/**
 * File to run/test the code.
 * 
 * TODO Manage the truncation level in the file (the maximum number of sticks) 
 */
public class Main {
	
	public static void main(String[] args) {
		nDPSliceSampler();
	}
	
	public static void nDPSliceSampler(){
		// With no seed, each run draws different data and chains.
		Random rand = new Random(); 
		
		// Truncation should be bigger than the expected number of latent locations !
		double alpha0 = 4;
		int truncation = 50; // TODO Manage that somewhere (do not let truncation index problems occur)
		double subAlpha0 = 4;
		double fixedDeltaOnVar = 1;

		// These are static settings on their classes, so they are set before the generator and
		// sampler that read them are built.
		NDPLocation.eraseIndicatorInfo = false;
		NDPLocation.numberOfPointPerCluster = 50;
		
		//TODO adapt the next 2 properties according to the alpha0 and alpha0sub properties to avoid perf pbs.
		ExpectedTopLocation.numberOfClusters = 10;
		ExpectedTopLocation.numberOfSubclusters = 10;
		
		List<Double> priorMeanOnMean = new ArrayList<Double>();
		priorMeanOnMean.add(0.0);
		priorMeanOnMean.add(0.0);
		List<Double> priorVarOnMean = new ArrayList<Double>();
		priorVarOnMean.add(100.0);
		priorVarOnMean.add(100.0);
		List<Double> deltaOnVar = new ArrayList<Double>();
		deltaOnVar.add(fixedDeltaOnVar);
		deltaOnVar.add(fixedDeltaOnVar);
		// Each list has one entry per coordinate, which gives two dimensions: prior mean 0 and
		// prior variance 100 on each mean, and a fixed deltaOnVar of 1.
		NormalMeanFixedVarLocationDist subPrior = new NormalMeanFixedVarLocationDist(priorMeanOnMean, priorVarOnMean, deltaOnVar);
		NDPLocationDistribution<NormalLocation, List<Double>> prior = new NDPLocationDistribution<NormalLocation, List<Double>>(truncation, subPrior, subAlpha0) ;
		
		DataGenerator<NDPLocation<NormalLocation, List<Double>>, DistributionToken<List<Double>>> gen = new DataGenerator<NDPLocation<NormalLocation, List<Double>>, DistributionToken<List<Double>>>(prior, alpha0); // Prior on location must be truncated.
		// Draws 150 points together with their true stick, location and indicator values.
		DPMSample<NDPLocation<NormalLocation, List<Double>>, DistributionToken<List<Double>>> trueSample = gen.generateSample(150, rand);

		// Prints the processor's summary of the true sample, as a reference for the averages
		// printed later.
		System.out.println(ExpectedTopLocation.f(trueSample));
		// Only the observed points reach the sampler, so it must recover the clusters without the
		// true assignments.
		Sampler<NDPLocation<NormalLocation, List<Double>>, DistributionToken<List<Double>>> sampler = Sampler.createTruncSampler(trueSample.getData(), prior, alpha0); // location priors must be truncated, not alpha value.
		sampler.basicInit(3, rand); // 3 clusters
		
		ExpectedTopLocation processor = new ExpectedTopLocation();
		sampler.setProcessor(processor);
		
		System.out.println("---");
		for (int i = 0 ; i < 10000 ; i++){
			sampler.sample(rand);
			// Prints on i = 0, 100, ..., 9900, which gives 100 running averages before the final
			// one.
			if(i%100 == 0){
				System.out.println(processor.average());
			}
		}
		System.out.println("\n"+processor.average());
	}
	
	public static void stdSliceSampler(){
		// The fixed seed 1 makes the data and the chain the same on every run.
		Random rand = new Random(1); 
		
		double alpha0 = 10;
		
		List<Double> priorMeanOnMean = new ArrayList<Double>();
		priorMeanOnMean.add(0.0);
		priorMeanOnMean.add(0.0);
		List<Double> priorVarOnMean = new ArrayList<Double>();
		priorVarOnMean.add(100.0);
		priorVarOnMean.add(100.0);
		
		List<Double> deltaOnVar = new ArrayList<Double>();
		deltaOnVar.add(5.0);
		deltaOnVar.add(5.0);
		
		// Uses the same prior on means as the nested version, but a fixed deltaOnVar of 5.
		NormalMeanFixedVarLocationDist prior = new NormalMeanFixedVarLocationDist(priorMeanOnMean, priorVarOnMean, deltaOnVar);
		
		DataGenerator<NormalLocation, List<Double>> gen = new DataGenerator<NormalLocation, List<Double>>(prior, alpha0);
		DPMSample<NormalLocation, List<Double>> trueSample = gen.generateSample(100, rand);

		Sampler<NormalLocation, List<Double>> sampler = Sampler.createSliceSampler(trueSample.getData(), prior, alpha0);
		sampler.basicInit(3, rand); // 3 clusters
		
		PrintSampleProcessor<NormalLocation, List<Double>> processor = new PrintSampleProcessor<NormalLocation, List<Double>>(10000000);
		sampler.setProcessor(processor);
		
		// Runs 100000000 steps and has no other exit, so all output comes from the processor
		// attached above.
		for (int i = 0 ; i < 100000000 ; i++){
			sampler.sample(rand);
		}
	}

}
