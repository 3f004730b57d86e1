/*
 * Runs one machine's share of an entangled particle filter over a simulated phylogenetic kernel.
 * It tallies, per generation, how many non-trivial roots the processed states have. run builds a
 * 2×numMachines config, takes T from the kernel's initial state, and hands the kernel, the wrapper
 * processor and an EntangledRandom built from machineId, N, T and two Random instances to
 * EntangledParticle.run. When the run returns, both the entangled run and the wrapper print their
 * statistics.
 */
package smc;

import conifer.apps.AbstractPhyloApp;

import ev.ex.GetPhylogeneticKernel;
import ev.poi.processors.TreeDistancesProcessor;

import fig.basic.LogInfo;
import fig.basic.Option;

import gep.util.OutputManager;

import java.util.Random;

import nuts.io.IO;

import pty.smc.PartialCoalescentState;
import pty.smc.ParticleFilter;
import pty.smc.ParticleKernel;

public class PhyloEntangled extends AbstractPhyloApp implements Runnable {

	@Option(required=true)
	public int nTax;
	
	@Option(required=true)
	public int nSites;
	
	@Option(required=true)
	public int N;
	
	@Option(required=true)
	public int numMachines;
	
	@Option(required=true)
	public int machineId;
	
	@Option(required=true)
	public EntangledParticle.ParticleAllocationStyle allocationStyle;
	
	@Option(required=true)
	public Random rand1 = new Random(1);
	
	@Option(required=true)
	public Random rand2 = new Random(1);
	
	private TreeDistancesProcessorWrapper processor;
	
	public static void main(String[] args) {
		IO.run(args, new PhyloEntangled());
	}

	@Override
	public void run() {
		LogInfo.logs("machine=" + machineId + " starting");
		// Row 0 holds each machine's particle count and row 1 its capacity, 10% above the count
		// and rounded up: N=100 with 3 machines gives count 33 and capacity ceil(36.3)=37.
		int[][] config = new int[2][numMachines];
		int numParticlesPerMachine = N / numMachines;
		for (int k = 0; k < numMachines; ++k) {
			config[0][k] = numParticlesPerMachine;
			config[1][k] = (int) Math.ceil(numParticlesPerMachine*1.1); // provide leg-room
		}
		
		// Only machine 0's column is logged, since every column gets the same values here.
		LogInfo.logs("config=" + config[0][0]);
		LogInfo.logs("capacity=" + config[1][0]);
		
		
		ParticleKernel kernel = GetPhylogeneticKernel.getPhyloKernel(nTax, nSites);
		
		
		// T is the number of iterations left from the initial state and sizes both EntangledRandom
		// and the per-generation stats array.
		int T = kernel.nIterationsLeft(kernel.getInitial());
		EntangledRandom eRandom = new EntangledRandom(machineId, N, T, rand1, rand2);
		processor = new TreeDistancesProcessorWrapper(T, numMachines);
		
		@SuppressWarnings("unchecked")
		EntangledParticle<PartialCoalescentState> entangled = EntangledParticle.run(kernel, processor, eRandom, machineId, config, N, allocationStyle, null );
		
		entangled.printStatistics();
		processor.printStatistics();
	}
	
	
	
	/**
	 * Sums nNonTrivialRoots over every processed state, grouped by generation index; the weight
	 * argument plays no part in the sum.
	 */
	public static class TreeDistancesProcessorWrapper implements ParticleFilter.ParticleProcessor<PartialCoalescentState> {
		private TreeDistancesProcessor processor;
		private int[] stats;
		private int T;
		private int numMachines;
		
		public TreeDistancesProcessorWrapper(int T, int numMachines) {
			processor = new TreeDistancesProcessor();
			this.numMachines = numMachines;
			// One slot per iteration, so process needs generationIndex in [0, T) or the array
			// access throws.
			stats = new int[T];
		}
		
		@Override
		public void process(PartialCoalescentState state, double weight) {
			int nNonTrivial = state.nNonTrivialRoots();
			int t = state.generationIndex();
			stats[t] += nNonTrivial;
			
			LogInfo.logs("numNonTrivial=" + nNonTrivial + " at t=" + t);
		}
		
		public void printStatistics() {
			OutputManager writer = new OutputManager();
			// Writes one record per generation under a name that includes numMachines, so runs
			// with different machine counts land in separate outputs.
			for (int t=0; t<stats.length; t++) {
				Object[] context = new Object[] {"generation", t+"", "nt", stats[t] };
				writer.write("statistics_numMachines=" + numMachines, context);
			}
			writer.close();
			
		}
	}
}
