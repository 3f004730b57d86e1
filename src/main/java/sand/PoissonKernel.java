/*
 * Gives a transition kernel where the next state is Poisson-distributed with a rate linear in the
 * current state. The rate parameters are mutable static fields, so a change affects every
 * instance.
 */
package sand;

import fig.prob.SampleUtils;

import java.util.Random;

import nuts.util.MathUtils;

public class PoissonKernel implements TransitionKernel {

  public static double rateMultiplier = .2;
  public static double rateAdd = 2;
  
  public int nCurrentStates() {
    return Integer.MAX_VALUE;
  }

  public int nNextStates() {
    return Integer.MAX_VALUE;
  }

  public double pr(int currentState, int nextState) {
    return MathUtils.poisson(rate(currentState), nextState);
  }

  public double rate(int currentState) {
    // With the defaults 0.2 and 2, current state 10 gives rate 0.2*10 + 2 = 4.
    return rateMultiplier * currentState + rateAdd;
  }
  
  public int sample(int currentState, Random rand) {
    return (int) SampleUtils.samplePoisson(rand, rate(currentState) );
  }

}
