/*
 * Runs SimulateEMC repeatedly with a toy kernel whose particles only count generations and carry
 * the same log weight, log(1/K). Every run adds to the shared EntangledStatistics singleton.
 * Afterwards run logs each generation's mean, standard error and sample count, then compares the
 * map counts of EMC and SMC. SimulateEMC.scheme is static and is set before any simulation starts.
 */
package emc;

import fig.basic.LogInfo;
import fig.basic.Option;
import fig.basic.Pair;

import java.util.Random;

import monaco.process.ProcessSchedule;

import nuts.io.IO;

import pty.smc.ParticleFilter;
import pty.smc.ParticleKernel;

public class CoalescentSimulation implements Runnable {
	@Option(required = true)
	public int K;
	@Option(required = true)
	public int M;
	@Option(required = true)
	public int Km;
	@Option(required = true)
	public int R;	
	@Option(required = true)
	public Random seed1 = new Random(1);
	@Option(required = true)
	public Random seed2 = new Random(1);	
	@Option(required = true)
	public int numSamples;
	/**
	 * 0 means keep simulating until every generation has enough samples; a positive value means
	 * run exactly that many times.
	 */
	@Option(required = false)
	public int numSimulations = 0;
	@Option(required = true)
	public SimulateEMC.Allocation allocation;
	
	private ParticleKernel<EqualWeightParticle> kernel;
	private ParticleFilter.ParticleProcessor<EqualWeightParticle> processor;
	private ProcessSchedule schedule = null;
	
	@Override
	public void run() {
		SimulateEMC.scheme = allocation;
		// run until all the r's have numSamples of stat
		if(numSimulations==0){
			boolean done = false;
			while(!done){
				// The counter is advanced here so that it holds the true number of runs when the
				// reconstruction average is computed.
				numSimulations++;
				LogInfo.logs("------------------Simulation no. " + numSimulations + "------------------");
				simulate(seed1.nextInt(),seed2.nextInt());
				done = true;
				for(long r=1; r<R; r++){
					EntangledStatistics.CoalescentStatistics stat = EntangledStatistics.getEntangledStatistics().getCoalescentStat(r);
					if(stat.getNumSamples() < numSamples){
						done = false;
						LogInfo.logs("r=" + r + ": " + stat.getNumSamples() + "/" + numSamples);
						break;
					}
				}				
			}	
		}else{
			for(int n=0; n<numSimulations; n++){
				LogInfo.logs("------------------Simulation no. " + (n+1) + "------------------");
				simulate(seed1.nextInt(),seed2.nextInt());
			}
		}
		
		LogInfo.logs("generation avg stdev samples");
		for(long r=0; r<R; r++){
			StringBuilder sb = new StringBuilder();
			EntangledStatistics.CoalescentStatistics stat = EntangledStatistics.getEntangledStatistics().getCoalescentStat(r);
			double avg = 0, sampleSize = 0, stdev = 0;
			if(stat!=null) {
				avg = stat.getMean();
				sampleSize = stat.getNumSamples();	
				// Standard error of the mean: a stdev of 2 over 16 samples gives 0.5.
				stdev = stat.getStdev() / Math.sqrt(sampleSize + 0.0);   
			}
			sb.append(r+" "); 
			sb.append(avg+" "); 
			sb.append(stdev+" "); 
			sb.append(sampleSize); 
			LogInfo.logs(sb.toString());
		}		
		Pair<Double, Integer> reconstructionStat = 
				EntangledStatistics.getEntangledStatistics().getReconstructionStat();
		double totalReconstructions = reconstructionStat.getFirst(); 	
		double avgReconstruction = totalReconstructions / (double) numSimulations;
		// SMC applies R*K maps, one per particle per generation. With R=10, K=100 and an average
		// of 250 reconstructions, EMC applies 1250 maps and the ratio is 1.25.
		double ratio = 1.0 + avgReconstruction / (R * K);
		LogInfo.logs("avg # of maps applied by EMC="+(R * K + avgReconstruction));
		LogInfo.logs("avg # of maps applied by SMC="+ R * K);
		LogInfo.logs("the ratio of # of maps applied (EMC/SMC)="+ratio);
	}
	
	/**
	 * Builds a fresh kernel and processor each run, then does R rounds of propagating followed by
	 * resampling.
	 */
	private void simulate(int seed1, int seed2){
		kernel = new CoalescentKernel(R,K);
		processor = new CoalescentProcessor<EqualWeightParticle>(kernel,R);
		SimulateEMC<EqualWeightParticle> emc = new SimulateEMC<EqualWeightParticle>(K,M,Km,
				seed1,seed2, kernel, processor, schedule);
		for (int r = 0; r < R; r++){
			emc.propagate();
			emc.resampleAndAllocate();
		}
	}	
	
	public static class CoalescentProcessor<T> implements ParticleFilter.ParticleProcessor<T> {
		ParticleKernel<T> kernel;
		int R;
		public CoalescentProcessor(ParticleKernel<T> kernel, int R){
			this.kernel = kernel;
			this.R = R;
		}
		
		/**
		 * Throws for any state whose remaining-iteration count differs from R; with
		 * CoalescentKernel that means any r other than 0.
		 */
		public void process(T state, double weight) {
			if(this.kernel.nIterationsLeft(state)!=R){
				throw new RuntimeException();
			}				
		}
	}
	
	public static class CoalescentKernel implements ParticleKernel<EqualWeightParticle>{
		public int R;
		public double W;
		public EqualWeightParticle initial;
		
		public CoalescentKernel(int R, int K){			
			this.R = R;
			// Log weight of 1/K; for example, K=4 gives log 0.25, about -1.386.
			this.W = Math.log(1.0/(double)K);
			this.initial = new EqualWeightParticle(0, null);
		}
		
		@Override
		public Pair<EqualWeightParticle, Double> next(Random rand,
				EqualWeightParticle current) {
			EqualWeightParticle newParticle = new EqualWeightParticle(current.r + 1, current); 
			double w = W;
			return new Pair<EqualWeightParticle, Double>(newParticle, w);
		}

		@Override
		public int nIterationsLeft(EqualWeightParticle partialState) {
			return R - partialState.r;
		}

		@Override
		public EqualWeightParticle getInitial() {
			return this.initial;
		}				
	}	
	
	/**
	 * Following the parent links traces the chain of generations back to the root. id stays 0
	 * until setId is called.
	 */
	public static class EqualWeightParticle{
		public int id;
		public int r;
		public EqualWeightParticle parent;
		
		public EqualWeightParticle(int r, EqualWeightParticle parent){
			this.r = r;
			this.parent = parent;
		}
		
		public void setId(int id){
			this.id = id;
		}
		
		public String toString(){
			return "(" + r+ ", " + id + ")";
		}
	}
	
	public static void main(String[] args) {
		IO.run(args, new CoalescentSimulation());
	}

}
