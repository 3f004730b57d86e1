/*
 * Runs one machine's share of an EntangledParticle run on a fair-coin model. Each particle flips
 * once with log weight ln(0.5). The run then logs the fraction of heads among the particles this
 * machine processed.
 */
package smc;

import fig.basic.LogInfo;
import fig.basic.Option;
import fig.basic.Pair;

import java.util.Random;

import nuts.io.IO;

import pty.smc.ParticleFilter;
import pty.smc.ParticleKernel;

public class TestEntangledParticle implements Runnable {
	@Option(required=true) public int T;
	@Option(required=true) public int N;
	@Option(required=true) public int numMachines;
	@Option(required=true) public int machineId;
	
	/**
	 * Both generators default to seed 1, so both streams start the same unless the options are
	 * set.
	 */
	@Option(required=true) public Random rand1 = new Random(1);
	@Option(required=true) public Random rand2 = new Random(1);
	
	public TestEntangledParticle() {		
	}
	
	public void run() {
		LogInfo.logs("machine=" + machineId + " starting");
		
		// The layout here is 2 × numMachines. Row 0 is each machine's particle count and row 1 is
		// twice that, and machineId picks a column, so it must be below numMachines.
		int[][] config = new int[2][this.numMachines];
		int numParticlesPerMachine = N / numMachines;		
		for(int k = 0; k < numMachines; k++) {
			config[0][k] = numParticlesPerMachine;
			config[1][k] = 2*numParticlesPerMachine;
		}
		ParticleKernel<CoinState> coinFlipKernel = new CoinFlipKernel();
		CoinFlipProcessor coinProcessor = new  CoinFlipProcessor();
		
		EntangledRandom eRandom = new EntangledRandom(machineId, N, T, rand1, rand2);
		EntangledParticle.run(coinFlipKernel, coinProcessor, eRandom, machineId, config, N, EntangledParticle.ParticleAllocationStyle.RANDOM, null);
		
		// N=100 and numMachines=4 give 25 particles here, so 10 heads log 0.4.
		double posterior = (double) coinProcessor.getNumHeads() / (double) config[0][machineId];
		LogInfo.logs("Estimation of posterior=" + posterior);
	}
	
	public static void main(String[] args) {
		IO.run(args, new TestEntangledParticle());
	}
	
	public static class CoinFlipProcessor implements ParticleFilter.ParticleProcessor<CoinState> {
		private int numHeads = 0;
		public void process(CoinState state, double weight) {
			// The particle weight is ignored; only heads are counted.
			if (state.headUp) {
				numHeads++;
			}
		}
		public int getNumHeads() {
			return this.numHeads;
		}
	}
	
	public static class CoinFlipKernel implements ParticleKernel<CoinState> {
		@Override
		public Pair<CoinState, Double> next(Random rand, CoinState current) {
			// The kernel sets the flip on the given state object and returns that same object,
			// with heads when the draw is below 0.5.
			double flip = rand.nextDouble();
			if (flip < 0.5) {
				current.headUp = true;
			}
			else {
				current.headUp = false;
			}
			double weight = 1.0/2.0;		
			// The log weight is always ln(0.5) ≈ -0.693, so every particle is weighted equally.
			weight = Math.log(weight);
			return new Pair<CoinState, Double>(current, new Double(weight));
		}		
		@Override
		public int nIterationsLeft(CoinState partialState) {
			return 1;
		}
		@Override
		public CoinState getInitial() {
			return new CoinState(true);
		}
	}	
	
	
	public static class CoinState {
		boolean headUp;
		public CoinState(boolean headUp) {
			this.headUp = headUp;
		}
	}
	
	
}
