/*
 * Builds a five-step SandwitchSampler whose transition and emission kernels both put geometric
 * mass 2^-(s+1) on each non-negative state, whatever the current state is. main draws one sample
 * with a fixed-seed Random and prints its hidden states. The kernels keep no state, so each
 * position gets its own instance of each.
 */
package sand;

import java.util.Arrays;
import java.util.Random;

public class GeometricKernetlTest {


  public static  final int length = 5;
  
  public static final Random rand = new Random(1);
  
  public static final double slack = 1e-4;
  
  public static class ArtificialGeoObs implements ObservedEmissionKernel {

    @Override
    public int nStates() {
      // Reports the largest int as the state count, since pr below gives a value for any
      // non-negative state.
      return Integer.MAX_VALUE;
    }      

    @Override
    public double pr(int state) {
      // For example, state 0 gives 0.5 and state 2 gives 0.125; the masses over all non-negative
      // states sum to 1.
      return Math.pow(2, -1.0 * (1.0+state));
    }
    
  }
  
  public static class ArtificialGeoTr implements TransitionKernel {

    @Override
    public int nCurrentStates() {
      return Integer.MAX_VALUE;
    }

    @Override
    public int nNextStates() {
      return Integer.MAX_VALUE;
    }

    @Override
    public double pr(int currentState, int nextState) {
      // currentState is ignored, so every row is the same distribution; for example, pr(7, 2) =
      // 2^-3 = 0.125.
      return Math.pow(2, -1.0 * (1.0+nextState));
    }

    @Override
    public int sample(int currentState, Random rand) {
      // Every call throws a RuntimeException.
      throw new RuntimeException();
    }
    
  }
  
  public SandwitchSampler createSampler() {
    // Both arrays have one kernel per position, length entries each.
    TransitionKernel[] transition = new TransitionKernel[length];
    ObservedEmissionKernel[] emi = new ObservedEmissionKernel[length];
    for(int t=0; t < length; t++) {
      emi[t] = new ArtificialGeoObs();
      transition[t] = new ArtificialGeoTr();
    }
    
    return new SandwitchSampler(transition, emi, slack, false);
  }
  
  public static void main(String[] args) {

    GeometricKernetlTest test = new GeometricKernetlTest();

    SandwitchSampler sampler = test.createSampler();
    // The shared Random is seeded with 1, so each run prints the same states.
    int[] sample = sampler.sample(rand).getLegacyHMMHiddenStates();
    
    System.out.println(Arrays.toString(sample));
    
  }
  
}
