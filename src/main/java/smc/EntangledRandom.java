package smc;

import emc.StochasticMaps;

import java.util.Random;

/**
 * Seeds of the transitions of N particles over T generations, derived from the particle's id by
 * the scheme of emc.StochasticMaps. Machines given Randoms with the same seeds get the same seeds
 * for every particle (machineId does not change them), so any machine can replay any lineage.
 */
public class EntangledRandom {
  private final int N;
  private final StochasticMaps maps;

  public EntangledRandom(int machineId, int N, int T, Random rand1, Random rand2) {
    this.N = N;
    this.maps = new StochasticMaps(T, N, rand1.nextInt(), rand2.nextInt());
  }

  /** Seed of the move of the given particle (0 .. N-1) at the given generation (0 .. T-1). */
  public int getSeed(int generation, int particle) {
    return maps.getSamplingSeed((long) generation * N + particle + 1);
  }
}
