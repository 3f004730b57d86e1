// Replacement for outside code (fig library): univariate normal given by its mean and variance.
package fig.prob;

import java.util.Random;

public class Gaussian {
  public static double sample(Random rand, double mean, double var) {
    return mean + Math.sqrt(var) * rand.nextGaussian();
  }

  public static double logProb(double mean, double var, double x) {
    double d = x - mean;
    return -0.5 * Math.log(2 * Math.PI * var) - d * d / (2 * var);
  }
}
