// Replacement for outside code (fig library): multivariate normal with the same variance on every coordinate.
package fig.prob;

import java.util.Arrays;
import java.util.Random;

public class DiagMultGaussian {
  private final double[] mean;
  private final double var;

  public DiagMultGaussian(double[] mean, double var) {
    this.mean = mean;
    this.var = var;
  }

  public double logProb(double[] x) {
    double sum = 0;
    for (int i = 0; i < mean.length; i++) sum += Gaussian.logProb(mean[i], var, x[i]);
    return sum;
  }

  public double[] sample(Random rand) {
    double[] x = new double[mean.length];
    for (int i = 0; i < x.length; i++) x[i] = Gaussian.sample(rand, mean[i], var);
    return x;
  }

  @Override
  public String toString() {
    return "N(" + Arrays.toString(mean) + ", " + var + " I)";
  }
}
