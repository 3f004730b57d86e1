/*
 * Runs a sequential Monte Carlo search over Dirichlet process states, with one kernel and one
 * final population per gloss. initialize starts from one particle of weight 1. For as many steps
 * as the initial state reports, it expands every particle into all of its weighted successors.
 * When that expansion has more than N particles, multinomial resampling with replacement cuts it
 * back to N; otherwise every successor is kept.
 */
package pellenia;

import fig.basic.LogInfo;
import fig.basic.Pair;

import java.util.List;
import java.util.Random;

import nuts.util.CollUtils;

public class DirichletProcessSMC {

  private List<DirichletProcessKernel> kernels;
  private List<List<Pair<DirichletProcessState, Double>>> populations;
  private int N;
  
  public DirichletProcessSMC(int N) {
    this.N = N;
    kernels = CollUtils.list();
    populations = CollUtils.list();
  }
  
  public void initialize(Random rand, String gloss, CognateTree tree) {
    
    DirichletProcessKernel kernel = new DirichletProcessKernel(gloss, tree);
    kernels.add(kernel);
    DirichletProcessState initial = kernel.getInitial();
    int R = kernel.nIterationsLeft(initial);
    
    List<Pair<DirichletProcessState, Double>> states = CollUtils.list();
    states.add(new Pair<DirichletProcessState, Double>(initial, 1.0));
    for (int r = 0; r < R; r++) {
      
      double norm = 0;
      List<Pair<DirichletProcessState, Double>> tempStates = CollUtils.list();
      LogInfo.logs("------------------iter=" + r + "------------------");

      for(Pair<DirichletProcessState, Double> state : states) {
        List<Pair<DirichletProcessState, Double>> nextStates = kernel.enumerateNext(rand, state.getFirst());
        for (Pair<DirichletProcessState, Double> nextState : nextStates) {
          // the kernel weighs a state by a log-likelihood; resampling needs the likelihood
          double weight = Math.exp(nextState.getSecond());
          tempStates.add(new Pair<DirichletProcessState, Double>(nextState.getFirst(), weight));
          norm += weight;
        }
      }
      // Resampled pairs keep their unnormalized weights, and duplicates are the same pair object,
      // so the next round expands a duplicated state once per copy.
      if (tempStates.size() > N) {
        states = resample(rand, tempStates, norm, N);
      } else {
        states = tempStates;
      }
    }
    populations.add(states);
  }
  
  public void runSMC() {
    for (DirichletProcessKernel kernel : kernels) {
      int R = kernel.nIterationsLeft(kernel.getInitial());
      for (int r = 0; r < R; r++) {
        continue;
      }
    }
  }
  
  private List<Pair<DirichletProcessState, Double>> resample(Random rand, 
      List<Pair<DirichletProcessState, Double>> states, double norm, int N) {
    List<Double> weights = CollUtils.list();
    for (Pair<DirichletProcessState, Double> state : states) {
      weights.add(state.getSecond() / norm);
    }
    
    List<Pair<DirichletProcessState, Double>> resampledStates = CollUtils.list();
    // Draws N indices independently, so a particle with normalized weight 0.5 is picked about N/2
    // times.
    for (int i = 0; i < N; i++) {
      int index = sampleNormalized(rand, weights);
      resampledStates.add(states.get(index));
    }
    return resampledStates;
  }
  
  private List<Pair<DirichletProcessState, Double>> resample(Random rand, 
      List<Pair<DirichletProcessState, Double>> states, int N) {
    double norm = 0;
    for (Pair<DirichletProcessState, Double> state : states) {
      norm += state.getSecond();
    }
    return resample(rand, states, norm, N);
  }
  
  private static int sampleNormalized(Random rand, List<Double> normalizedProbs) {
    // Inverse-CDF draw: with weights [0.2, 0.5, 0.3] and v = 0.6, the running sums 0.2 then 0.7
    // return index 1.
    double v = rand.nextDouble();
    double sum = 0;
    for (int i = 0; i < normalizedProbs.size(); i++) {
      sum += normalizedProbs.get(i);
      if (v < sum) return i;
    }
    // Reached if rounding leaves the total below v, or if norm was 0 so every weight is NaN.
    throw new RuntimeException("Bad probs: " + normalizedProbs);
  }
}
