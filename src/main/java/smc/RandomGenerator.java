/*
 * Derives repeatable random streams for each time step from one master Random. The constructor
 * draws three longs per step in a fixed order for samples, resampling and machines, so each list
 * holds T entries and t must stay below T. The static helpers turn a seed or a Random into a
 * Gaussian draw or into an index picked in proportion to its weight.
 */
package smc;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import nuts.math.Sampling;

public class RandomGenerator {

	private ArrayList<Long> seeds;
	/**
	 * No seed is given here, so each instance draws a different set of seeds.
	 */
	private Random masterRandom = new Random();
	private ArrayList<Long> resampleSeeds;
	private ArrayList<Long> machineSeeds;
	
	public RandomGenerator(int T){
		seeds = new ArrayList<Long>();
		resampleSeeds = new ArrayList<Long>();
		machineSeeds = new ArrayList<Long>();

		for (int t=0; t < T; t++) {
			seeds.add(masterRandom.nextLong());
			resampleSeeds.add(masterRandom.nextLong());
			machineSeeds.add(masterRandom.nextLong());
		}
	}
	
	/**
	 * Returns the (n+1)-th long of a Random seeded with seeds[t]: for n=2 it discards two values
	 * and returns the third. The same (t, n) always gives the same seed within one instance, and
	 * the cost grows linearly in n.
	 */
	public long getSeed(int t, int n) {
		Random rand = new Random(seeds.get(t));
		for (int i=0; i < n; i++) 
			rand.nextLong();
		return rand.nextLong();
	} 
	
	/**
	 * Each call starts a new Random at the head of the same stream, so repeated calls for one t
	 * give identical draws.
	 */
	public Random getReSamplingSeed(int t) {
		return new Random(resampleSeeds.get(t));
	}
	
	public Random getMachineSamplingSeed(int t) {
		return new Random(machineSeeds.get(t));
	}
	
	public static double generateNormal(long seed, double mean, double sigmaSquared) {
		Random rand = new Random(seed);
		double normal = rand.nextGaussian();
		double sigma = Math.sqrt(sigmaSquared);
		normal = normal * sigma + mean;
		return normal;
	}
	
	/**
	 * Throws a dart in [0, norm) and returns the first index whose running weight sum exceeds it.
	 * With weights {0.2, 0.5, 0.3}, norm 1 and dart 0.6, the sums are 0.2 and then 0.7, so it
	 * returns 1. Zero weights are never picked, and a norm above the weight total can leave the
	 * dart past every sum, which throws.
	 */
	public static int discreteMultinomial(long seed, double[] weights, double norm) {
		Random rand = new Random(seed);
		double dart= rand.nextDouble() * norm;
		double total = 0.0;
		for (int i=0; i < weights.length; i++) {
			total += weights[i];
			if (dart<total)
				return i;
		}
		throw new RuntimeException("something went wrong in RandomGenerator");
	}
	
	/**
	 * Same draw as the seeded version, but it advances the caller's Random, so calls made one
	 * after another give fresh draws.
	 */
	public static int discreteMultinomial(Random rand, double[] weights, double norm) {
		double dart= rand.nextDouble() * norm;
		double total = 0.0;
		for (int i=0; i < weights.length; i++) {
			total += weights[i];
			if (dart<total )
				return i;
		}
		
		
		throw new RuntimeException("something went wrong in RandomGenerator");
	}
	
	/**
	 * Delegates to Sampling.sample using a fresh Random built from seed, so the same seed and
	 * weights always give the same index.
	 */
	public static int discreteMultinomial(long seed, List<Double> weights){
		Random rand = new Random(seed);
		return Sampling.sample(rand, weights);
	}
}
