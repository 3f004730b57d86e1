/*
 * Wraps a java.util.Random seeded from the first supplied generator and draws Gaussian samples
 * scaled to a requested mean and standard deviation.
 */
package boot;

import java.util.Random;

public class BootstrapRandom {

  private Random sampleRandom;
  private int machineId;
  private int n;

  public BootstrapRandom(int machineId, int n, Random rand1, Random rand2) {
    this.machineId = machineId;
    this.n = n;
    sampleRandom = new Random(rand1.nextLong());
  }

  public double nextGaussian() {
    return nextGaussian(0, 1);
  }

  public double nextGaussian(double mean, double sigma) {
    return sampleRandom.nextGaussian() * sigma + mean;
  }

}
