/*
 * Runs a phylogenetic distributed SMC experiment numRuns times and averages the statistics it
 * reports. run splits N particles evenly over numMachines and builds one kernel and a processor
 * that does nothing. Each run calls DistributedSMC.runDistributedSMC with nTax-1 iterations and
 * logs the max, mean and next counts, and the averages over all runs are logged at the end.
 */
package smc;

import ev.ex.GetPhylogeneticKernel;

import fig.basic.LogInfo;
import fig.basic.Option;
import fig.basic.Pair;

import nuts.io.IO;

import pty.smc.PartialCoalescentState;
import pty.smc.ParticleFilter;
import pty.smc.ParticleKernel;

public class PhyloDistributedSMC implements Runnable {

	@Option(required=true)
	public int nTax;
	
	@Option(required=true)
	public int nSites;
	
	@Option(required=true)
	public int N;
	
	@Option(required=true)
	public int numMachines;
	
	@Option(required=true)
	public DistributedSMC.ParticleOptimizationStyle particleOptimizationStyle;
	
	@Option(required=true)
	public int numRuns;
	
	
	public static void main(String[] args) {
		IO.run(args, new PhyloDistributedSMC());
	}

	@Override
	public void run() {
		int[][] machineConfig = new int[numMachines][2];
		// Integer division drops the remainder: with N=10 and numMachines=3 each machine is
		// configured with 3 particles, 9 in total, while N=10 is still passed to
		// runDistributedSMC.
		int numParticlesPerMachine = N / numMachines;
		for (int k = 0; k < numMachines; ++k) {
			machineConfig[k][0] = numParticlesPerMachine;
			machineConfig[k][1] = numParticlesPerMachine;
		}

		ParticleKernel<PartialCoalescentState> kernel = 
				GetPhylogeneticKernel.getPhyloKernel(nTax, nSites);
		PartialCoalescentProcessor processor = new PartialCoalescentProcessor();
		
		
		int totalNext = 0;
		double totalMax = 0.0, totalMean = 0.0;
		for (int i=0; i<numRuns; i++) {
			LogInfo.logs("Iteration=" + i);
			// nTax-1 is passed as the number of iterations, since joining nTax taxa into one tree
			// takes nTax-1 merges.
			DistributedSMC<PartialCoalescentState> dSMC = DistributedSMC.runDistributedSMC(nTax-1, N, kernel, machineConfig, processor, particleOptimizationStyle);
			Pair<Double,Double> stat = dSMC.getStats();
			double max = stat.getFirst(), mean = stat.getSecond();
			int nexts = dSMC.getNexts();
			LogInfo.logs("max=" + max + ", mean=" + mean + ", next=" + nexts);
			totalMax += max;
			totalMean += mean;
			totalNext += nexts;
		}
		// The cast keeps the average of integer counts from being truncated; with numRuns of zero
		// all three averages come out as NaN.
		LogInfo.logs("Next=" + (double)totalNext/numRuns);
		LogInfo.logs("Max=" + totalMax/numRuns);
		LogInfo.logs("Mean=" + totalMean/numRuns);
	}
	
	
	/**
	 * Its process body is empty, so the runs keep only the statistics that DistributedSMC gathers
	 * itself.
	 */
	public static class PartialCoalescentProcessor implements ParticleFilter.ParticleProcessor<PartialCoalescentState> {
		@Override
		public void process(PartialCoalescentState state, double weight) {
		}
	}
}
