package sand;

import fig.prob.SampleUtils;

import java.util.Random;

/**
 * Creates transition kernels from probabilities.
 * 
 */
public class Kernels {

  /**
   * Creates a transition kernel for sampling from an initial distribution.
   * 
   * @param prs Probability of each state.
   * 
   * @return the transition kernel
   */
  public static TransitionKernel initialDistribution(double[] prs) {
    return new DeltaKernel(prs, true);
  }

  /**
   * Creates a transition kernel for sampling/using a likelihood.
   * 
   * @param likelihoodsFromParentState Probability of the observation from each parent state.
   * @return the emission kernel
   */
  public static TransitionKernel emissionLikelihood(double[] likelihoodsFromParentState) {
    return new DeltaKernel(likelihoodsFromParentState, false);
  }

  public static TransitionKernel initialDistKernel(TransitionKernel kernel) {
    int nStates = kernel.nNextStates();
    double[] prs = new double[nStates];
    for (int s = 0; s < nStates; s++) {
      prs[s] = kernel.pr(0, s);
    }
    return initialDistribution(prs);
  }

  public static TransitionKernel emissionLikelihood(TransitionKernel kernel, int observedState) {
    double[] prs = new double[kernel.nCurrentStates()];
    for (int s = 0; s < prs.length; s++) {
      prs[s] = kernel.pr(s, observedState);
    }
    return emissionLikelihood(prs);
  }

  public static class DeltaKernel implements TransitionKernel {
    private final double[] prs;
    private final boolean deltaOnSource;

    public DeltaKernel(double[] prs, boolean deltaOnSource) {
      this.deltaOnSource = deltaOnSource;
      this.prs = prs;
    }

    public int nCurrentStates() {
      if (deltaOnSource) {
        return 1;
      } else {
        return prs.length;
      }
    }

    public int nNextStates() {
      if (!deltaOnSource) {
        return 1;
      } else {
        return prs.length;
      }
    }

    public double pr(int currentState, int nextState) {
      if (deltaOnSource) {
        if (currentState != 0) throw new RuntimeException();
        return prs[nextState];
      } else {
        if (nextState != 0) throw new RuntimeException();
        return prs[currentState];
      }
    }

    @Override
    public int sample(int currentState, Random rand) {
      if (!deltaOnSource) return 0;
      if (currentState != 0) throw new RuntimeException();
      return SampleUtils.sampleMultinomial(rand, prs);
    }
  }

}
