/*
 * Restricts a kernel to its first truncation states. Each base probability is divided by the base
 * mass its row puts on those states, and sampling redraws from the base until the result lands
 * inside.
 */
package sand;

import java.util.Random;

/**
 * Restricts a kernel to the states 0..truncation-1, renormalising the
 * transition probabilities over that support.
 */
public class TruncatedKernel implements TransitionKernel {

  private final TransitionKernel base;
  private final int truncation;
  private final double[] norms;

  public TruncatedKernel(TransitionKernel base, int truncation) {
    this.base = base;
    this.truncation = truncation;
    this.norms = new double[truncation];
  }

  public int nCurrentStates() {
    return truncation;
  }

  public int nNextStates() {
    return truncation;
  }

  public double pr(int current, int next) {
    // Each row sum is cached on first use. For example, base masses 0.2 and 0.3 on states 0 and 1
    // with truncation 2 give pr(0,1) = 0.3/0.5 = 0.6.
    if (norms[current] == 0) {
      for (int s = 0; s < truncation; s++) {
        norms[current] += base.pr(current, s);
      }
    }
    return base.pr(current, next) / norms[current];
  }

  public int sample(int current, Random rand) {
    int next;
    do {
      next = base.sample(current, rand);
    } while (next >= truncation);
    return next;
  }

}
