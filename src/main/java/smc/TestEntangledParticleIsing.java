/*
 * Runs DistributedSMC for numIter steps over Ising lattice particles of size L × L. IsingKernel
 * moves each lattice with parallelStep and weights the move by the energy change, tempered by the
 * current step, and by the backward-to-forward proposal ratio. IsingProcessor counts, for each
 * site, how many processed lattices have spin -1 there, and counts all-white and all-black
 * lattices. It then logs per-site fractions over N.
 */
package smc;

import fig.basic.LogInfo;
import fig.basic.Option;
import fig.basic.Pair;

import java.util.Random;

import nuts.io.IO;

import parallel.Ising;

import pty.smc.ParticleFilter;
import pty.smc.ParticleKernel;

public class TestEntangledParticleIsing implements Runnable {
	@Option public int L=3; // dimension is L x L
	@Option public double alpha=0.0;	
	@Option public double temperature=2.0;
	@Option public int numIter = 10;	
	@Option public int N=10;
	@Option(required=true) public int numMachines;
	@Option(required=true) public DistributedSMC.ParticleOptimizationStyle particleOptimizationStyle;
	
	@Override
	public void run() {
		int[][] machineConfig = new int[numMachines][2];
		// The split matches the other drivers: each machine gets N / numMachines for both entries,
		// and the remainder is dropped.
		int numParticlesPerMachine = N / numMachines;
		for(int k = 0; k < numMachines; k++) {
			machineConfig[k][0] = numParticlesPerMachine;
			machineConfig[k][1] = numParticlesPerMachine;
		}
		
		IsingKernel kernel = new IsingKernel(L, numIter, temperature);
		IsingProcessor processor = new IsingProcessor(L, N, numIter);
		DistributedSMC.runDistributedSMC(numIter, N, kernel, machineConfig, processor, particleOptimizationStyle);
		
		processor.printEstimates();		
	}	
	
	public static void main(String[] args) {
		IO.run(args, new TestEntangledParticleIsing());
	}

	public static class IsingKernel implements ParticleKernel<Ising> {
		private double incr;
		private int l;
		public double temperature;

		public IsingKernel(int l, int numIter, double temperature) {
			this.l = l;
			// With numIter=10 the increment is 0.1, so the exponent below grows by 0.1 for each
			// DistributedSMC.TIME step.
			this.incr = 1.0 / numIter;
			this.temperature = temperature;
		}

		@Override
		public Pair<Ising, Double> next(Random rand, Ising model) {
			StringBuffer sb = new StringBuffer();
			double gammaOld = model.energy();
			Pair<Double, Double> pair = model.parallelStep(rand);
			double gammaNew = model.energy();
			sb.append("gammaNew=" + gammaNew + " gammaOld=" + gammaOld + " ");
			double weight = Math.exp(gammaNew - gammaOld);
			// If the energy rises by 2, incr is 0.1 and DistributedSMC.TIME is 3, the raw weight
			// is exp(2)^0.3 = exp(0.6) ≈ 1.82.
			weight = Math.pow(weight, incr * DistributedSMC.TIME);
			double pForward = pair.getFirst();
			double pBack = pair.getSecond();
			sb.append("rawWeight=" + weight + " pBack=" + pBack + " pForward=" + pForward + " ");
			// parallelStep returns the forward proposal probability first and the backward one
			// second. The weight is multiplied by their ratio and then turned into a log.
			weight *= (pBack / pForward);
			weight = Math.log(weight);
			sb.append("logWeight=" + weight);
			// NaN fails both comparisons
			if (weight <= 0 || weight > 0) {

			}
			else {
				// Only NaN reaches here; infinite log weights pass the check above. The process
				// logs the value and exits with status -1.
				LogInfo.logs("Unrecoverable error: weight=" + weight);
				System.exit(-1);
			}
			// Every call logs its energies and weights, one line per move.
			LogInfo.logs(sb.toString());
			return new Pair<Ising, Double>(model, weight);
		}

		@Override
		public int nIterationsLeft(Ising partialState) {
			return 0;
		}

		@Override
		public Ising getInitial() {
			return new Ising(l, 0.0, temperature, Ising.RANDOM);
		}
	}
	
	public static class IsingProcessor implements ParticleFilter.ParticleProcessor<Ising> {

		/**
		 * N is the divisor for the per-site fractions.
		 */
		private int N = 0;
		private int l;
		private int numIter;
		private int numWhite = 0;
		private int numBlack = 0;
		private int[][] posterior; // L x L
		
		public IsingProcessor(int l, int N, int numIter) {
			this.l = l;
			this.numIter = numIter;
			this.N = N;
			posterior = new int[l][l];
			for(int r = 0; r < l; r++) {
				for (int c = 0; c < l; c++) {
					posterior[r][c] = 0;
				}
			}
		}
		@Override
		public void process(Ising state, double weight) {
			// The lattice counts as white when countSpins equals l*l and as black when it equals
			// -l*l; any other count changes neither tally.
			int spins = state.countSpins();
			if (spins == l*l) {
				numWhite++;
			}
			else if (spins == -l*l) {
				numBlack++;
			}
			// Both loops use posterior.length, which holds only because posterior is square (l ×
			// l).
			for(int r = 0; r < posterior.length; r++) {
				for (int c = 0; c < posterior.length; c++) {
					if (state.getState(r, c) == -1) {
						posterior[r][c]++;
					}
				}
			}
		}
		
		public void printEstimates() {
			double estimate = 0.0;
			for(int r = 0; r < posterior.length; r++) {
				StringBuffer sb = new StringBuffer();
				for (int c = 0; c < posterior.length; c++) {
					// Turns each site's count of -1 spins into a fraction over N. For example, 4
					// lattices with -1 at a site and N=10 print 0.4.
					estimate = (double) posterior[r][c] / (double) N;
					sb.append(estimate);
					sb.append(" ");
				}
				LogInfo.logs(sb);
			}
			LogInfo.logs("numWhite=" + numWhite);
			LogInfo.logs("numBlack=" + numBlack);
		}		
	}
}
