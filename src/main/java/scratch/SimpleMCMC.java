/*
 * Runs an independence Metropolis–Hastings chain on the positive reals with exponential proposals,
 * targeting the unnormalized density exp(logF), and prints the running mean every 1000 steps.
 */
package scratch;

import java.util.Random;

import nuts.math.Sampling;

public class SimpleMCMC {
  public static void main(String[] args) {
    Random rand = new Random(1);
    double proposalParam=1;
    double num=0;
    double denom=0;
    double currentT = 1;
    for (int i = 0; i < 1000000; ++i) {
      double proposedValue = Sampling.sampleExponential(rand, 1.);
      double propLogDensity = Sampling.exponentialLogDensity(1.0, proposedValue);
      double backPropLogDensity = Sampling.exponentialLogDensity(1.0, currentT);
      double newDensity = logF(proposedValue);
      double currentDensity = logF(currentT);
      // Target ratio times reverse-over-forward proposal ratio, taken in log space.
      double ratio = Sampling.min1exp(newDensity - currentDensity + backPropLogDensity - propLogDensity);
      if (rand.nextDouble() < ratio) {
        // accept
        currentT = proposedValue;
      }
      num += currentT;
      denom += 1;
      if (i % 1000 == 0) System.out.println("" + i + "\t" + num / denom);
    }
  }
  
  /**
   * Log of e^(-t/2)(1 - e^(-2t/3)), finite only for t > 0.
   */
  public static double logF(double t) {
    return -0.5 * t + Math.log(1. - Math.exp(-2.*t/3.));
  }
}
