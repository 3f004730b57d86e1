// Replacement for outside code (fig library): draws an index from a vector of probabilities.
package fig.prob;

import java.util.Random;

public class Multinomial {
  public static int sample(Random rand, double[] prs) {
    return SampleUtils.sampleMultinomial(rand, prs);
  }
}
