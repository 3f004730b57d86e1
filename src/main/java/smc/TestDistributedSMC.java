/*
 * Reads a chain graphical model from data/question1B.gmf and runs tree sum-product to get its node
 * and edge entries (moments). It then calls DistributedSMC numRuns times with HmmKernel and
 * HMMProcessor, and logs each run's max, mean and next count along with their averages. HmmKernel
 * draws each particle's next value from moments and gives it a weight. HMMProcessor receives
 * finished particles and keeps the mean sample of every block of N.
 */
package smc;

import fig.basic.LogInfo;
import fig.basic.Option;
import fig.basic.Pair;

import java.io.File;
import java.util.List;
import java.util.Random;

import nuts.io.IO;
import nuts.math.GMFct;
import nuts.math.GMFctUtils;
import nuts.math.TreeSumProd;
import nuts.util.CollUtils;

import pty.smc.ParticleFilter;
import pty.smc.ParticleKernel;

public class TestDistributedSMC implements Runnable {
	@Option(required=true) public DistributedSMC.ParticleOptimizationStyle particleOptimizationStyle;
	@Option(required=true) public int N;	
	@Option(required=true) public int numMachines;
	@Option(required=true) public int numRuns;
	GMFct<Integer> moments;
	int T;
	
	public static void main(String[] args) {
		IO.run(args, new TestDistributedSMC());
	}

	public TestDistributedSMC() {}
	
	@Override
	public void run() {
		File inputPath = new File("data", "question1B.gmf");
		GMFct<Integer> graphicalModel = GMFctUtils.readChain(inputPath);
		TreeSumProd<Integer> treeSumProduct = new TreeSumProd<Integer>(graphicalModel);
		moments = treeSumProduct.moments();
		// The vertex count of the chain is used as the number of SMC steps, one per node.
		T = graphicalModel.graph().vertexSet().size();
		
		ParticleKernel<HMMState> kernel = new HmmKernel(moments);
		// One processor instance is shared by every run, so its estimates list keeps growing
		// across runs and is never cleared.
		ParticleFilter.ParticleProcessor<HMMState> processor = new HMMProcessor(N);		
		
		int[][] machineConfig = new int[numMachines][2];
		// Integer division drops the remainder. For example, N=10 and numMachines=3 give 3 per
		// machine, so 9 particles are configured.
		int numParticlesPerMachine = N / numMachines;		
		for(int k = 0; k < numMachines; k++) {
			machineConfig[k][0] = numParticlesPerMachine;
			machineConfig[k][1] = numParticlesPerMachine;
		}	
		
		// Statistics
		int totalNext = 0;
		double totalMax = 0.0;
		double totalMean = 0.0;
				
		for(int i = 0; i < numRuns; i++) {
			LogInfo.logs("Iteration=" + i);
			DistributedSMC<HMMState> dSMC = DistributedSMC.runDistributedSMC(T, N, kernel, machineConfig, processor, particleOptimizationStyle);

			// The first element of the pair is used as the max and the second as the mean.
			Pair<Double,Double> stat = dSMC.getStats();
			double max = stat.getFirst();
			double mean = stat.getSecond();
			int nexts = dSMC.getNexts();
			LogInfo.logs("max=" + max + ", mean=" + mean + ", next=" + nexts);

			totalMax += max;
			totalMean += mean;
			totalNext += nexts;
		}
		
		// With numRuns=0 the loop never runs and each average is 0.0/0.0, which is NaN.
		LogInfo.logs("Next=" + (double) totalNext / (double) numRuns);
		LogInfo.logs("Max=" + totalMax / (double) numRuns);
		LogInfo.logs("Mean=" + totalMean / (double) numRuns);		
	}
	
	public static class HMMProcessor implements ParticleFilter.ParticleProcessor<HMMState> {
		public List<HMMState> states = CollUtils.list();
		public List<Double> estimates = CollUtils.list();
		public int N;
		
		public HMMProcessor(int N) {
			this.N = N;
		}
		
		@Override
		public void process(HMMState state, double weight) {
			states.add(state);
			// The weight is ignored. Once N states have arrived, their mean is appended and the
			// buffer is reset, so estimates.get(t) is the mean of the t-th block of N.
			if (states.size() == N) {
				computeEstimate();
				states = CollUtils.list();
			}
		}
		
		public double getEstimate(int t) {
			return estimates.get(t);
		}
		
		private void computeEstimate() {
			int total = 0;
			for (HMMState state : states) {
				total += state.sample.intValue();				
			}
			// Sums the int samples before dividing by N. Samples 0, 1 and 1 with N=3 give 2/3 ≈
			// 0.667.
			estimates.add(new Double((double) total / (double) N));
		}
	}
	
	/**
	 * A state of time t+1 holds the value drawn for node t. The initial state has time 0 and a
	 * null sample.
	 */
	public static class HMMState {
		int time;
		Integer sample;
		public HMMState(int time, Integer sample) {
			this.time = time;
			this.sample = sample;
		}
		@Override
		public String toString() {
			return sample.toString();
		}
		@Override
		public boolean equals(Object other) {
			// Equality looks only at the sample value, so states at different times with the same
			// value are equal.
			HMMState obj = (HMMState) other;
			if (obj.sample.intValue() == this.sample.intValue()) {
				return true;
			}
			return false;
		}
	}
	
	public static class HmmKernel implements ParticleKernel<HMMState> {
		GMFct<Integer> moments;

		public HmmKernel(GMFct<Integer> moments) {
			this.moments = moments;
		}
		
		@Override
		public Pair<HMMState, Double> next(Random rand, HMMState current) {
			int t = 0;
			// Both a null current and the initial state start at node 0.
			if (current != null) {
				t = current.time;
			}
			try {
				int numStates = moments.nStates(t);	
				double[] probs = new double[numStates];
				double sum = 0;

				for (int i = 0; i < numStates; i++) {
					if (t == 0) {
						probs[i] = moments.get(0, i);
					}
					else {
						// current.sample is the value at node t-1, and i ranges over node t's
						// values, so this reads the pairwise entry for that pair of values.
						probs[i] = moments.get(t-1, t, current.sample, i);
					}
					sum += probs[i];
				}				
				// The sum is passed alongside the probabilities, so they need not be normalized
				// first.
				int sampled = RandomGenerator.discreteMultinomial(rand, probs, sum);
				
				HMMState newState = new HMMState(t+1, sampled);
				
				// The weight is the node entry at t for the drawn value, used as is and not as a
				// log.
				double weight = moments.get(t, sampled);
				return new Pair<HMMState, Double>(newState, weight); 
			}
			catch (Exception ex) {
				LogInfo.logs("time " + t);
				ex.printStackTrace();
				System.exit(1);
			}			
			
			return null;			
		}		
		@Override
		public int nIterationsLeft(HMMState partialState) {
			return 0;
		}

		@Override
		public HMMState getInitial() {
			return new HMMState(0, null);
		}		
	}
}
