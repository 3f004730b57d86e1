// Replacement for outside code (fig library): Gamma sampler with shape and scale (mean shape*scale),
// the convention of commons-math's GammaDistributionImpl.
package fig.prob;

import java.util.Random;

public class Gamma {
  // Marsaglia and Tsang's method; a shape below 1 is boosted by one and corrected.
  public static double sample(Random rand, double shape, double scale) {
    if (shape < 1) return sample(rand, shape + 1, scale) * Math.pow(rand.nextDouble(), 1.0 / shape);
    double d = shape - 1.0 / 3, c = 1 / Math.sqrt(9 * d);
    while (true) {
      double x, v;
      do {
        x = rand.nextGaussian();
        v = 1 + c * x;
      } while (v <= 0);
      v = v * v * v;
      double u = rand.nextDouble();
      if (Math.log(u) < 0.5 * x * x + d - d * v + d * Math.log(v)) return d * v * scale;
    }
  }
}
