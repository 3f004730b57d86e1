// Replacement for outside code (fig library): Dirichlet distribution, sampled through normalized Gamma draws.
package fig.prob;

import java.util.Random;

public class Dirichlet {
  private final double[] alphas;

  public Dirichlet(double[] alphas) {
    this.alphas = alphas;
  }

  public double[] sample(Random rand) {
    return sample(rand, alphas);
  }

  public static double[] sample(Random rand, double[] alphas) {
    double[] x = new double[alphas.length];
    double sum = 0;
    for (int i = 0; i < x.length; i++) sum += x[i] = Gamma.sample(rand, alphas[i], 1);
    for (int i = 0; i < x.length; i++) x[i] /= sum;
    return x;
  }
}
