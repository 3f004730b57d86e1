package smc;

import emc.StochasticMaps;

import java.util.Random;

/**
 * Seeds of the transitions of N particles over T generations, derived from the particle's id by
 * the scheme of emc.StochasticMaps. Machines given Randoms with the same seeds get the same seeds
 * for every particle (machineId does not change them), so any machine can replay any lineage.
 */
public class EntangledRandom {
	private final int N, T;
	private final StochasticMaps maps;
	private final Random shared;

	public EntangledRandom(int machineId, int N, int T, Random rand1, Random rand2) {
		this.N = N;
		this.T = T;
		int seed1 = rand1.nextInt(), seed2 = rand2.nextInt();
		this.maps = new StochasticMaps(T, N, seed1, seed2);
		this.shared = new Random(((long) seed1 << 32) ^ (seed2 & 0xffffffffL));
	}

	public int getT() {
		return T;
	}

	/** Draws that are the same on every machine (resampling, allocation), if all draw alike. */
	public Random getSharedRandom() {
		return shared;
	}

	/** Seed of the move of the given particle (0 .. N-1) at the given generation (0 .. T-1). */
	public int getSeed(int generation, int particle) {
		return maps.getSamplingSeed((long) generation * N + particle + 1);
	}
}
