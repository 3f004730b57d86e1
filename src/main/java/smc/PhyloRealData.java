/*
 * Runs one machine's share of an entangled particle filter on taxa read from datafile. N is split
 * evenly as N/numMachines, and each capacity is 10% above that count, rounded up. The kernel is
 * built from nTax and datafile. EntangledParticle.run receives a TreeDistancesProcessor and no
 * schedule.
 */
package smc;

import ev.ex.GetPhylogeneticKernel;
import ev.poi.processors.TreeDistancesProcessor;

import fig.basic.LogInfo;
import fig.basic.Option;

import java.util.Random;

import nuts.io.IO;

import pty.smc.PartialCoalescentState;
import pty.smc.ParticleKernel;

public class PhyloRealData implements Runnable {
	@Option(required = true)
	public int nTax;

	@Option(required = true)
	public String datafile;

	@Option(required = true)
	public int N;

	@Option(required = true)
	public int numMachines;

	@Option(required = true)
	public int machineId;

	@Option(required = true)
	public EntangledParticle.ParticleAllocationStyle allocationStyle;

	@Option(required = true)
	public Random rand1 = new Random(1);

	@Option(required = true)
	public Random rand2 = new Random(1);

	@Override
	public void run() {
		LogInfo.logs("machine=" + machineId + " starting");

		int[][] config = new int[2][numMachines];
		int numParticlesPerMachine = N / numMachines;
		for (int k = 0; k < numMachines; ++k) {
			config[0][k] = numParticlesPerMachine;
			config[1][k] = (int) Math.ceil(numParticlesPerMachine * 1.1); // provide leg-room
		}

		ParticleKernel<PartialCoalescentState> kernel = GetPhylogeneticKernel.getPhyloKernel(nTax, datafile);
		// The iteration count is fixed at nTax-1 here instead of being asked of the kernel as in
		// the other runners.
		EntangledRandom eRandom = new EntangledRandom(machineId, N, nTax - 1, rand1, rand2);
		TreeDistancesProcessor processor = new TreeDistancesProcessor();

		@SuppressWarnings("unchecked")
		EntangledParticle<PartialCoalescentState> entangled = EntangledParticle.run(kernel, processor, eRandom,
				machineId, config, N, allocationStyle, null);

		entangled.printStatistics();
	}

	public static void main(String[] args) {
		IO.run(args, new PhyloRealData());
	}


}
