package conifer.ssm;

import java.util.List;
import java.util.Random;

import nuts.math.RateMtxUtils;
import nuts.util.Counter;

import fig.basic.Pair;

/**
 * Importance sampling of the paths of a continuous-time process that are at a given end point
 * at a given time. Each path weight is its probability under the process divided by its
 * proposal probability, so the weights summed over nParticles, divided by nParticles, estimate
 * the probability of being at the end point at that time.
 */
public class ImportanceSampler<S> {
  public int nParticles = 100;
  private final Random rand = new Random(1);
  private final SimplePotentialExperiments.PotProposal<S> proposal;
  private final BirthDeathExperiment.Process<S> process;
  /** Weight of each particle of the last sample call, in order. */
  public double[] weights;

  public ImportanceSampler(SimplePotentialExperiments.PotProposal<S> proposal, BirthDeathExperiment.Process<S> process) {
    this.proposal = proposal;
    this.process = process;
  }

  /** Proposed paths from start to end, each with its summed weight. */
  public Counter<List<S>> sample(S start, S end, double time) {
    Counter<List<S>> result = new Counter<List<S>>();
    weights = new double[nParticles];
    for (int i = 0; i < nParticles; i++) {
      Pair<List<S>, Double> proposed = proposal.propose(rand, start, end);
      weights[i] = pathProbability(proposed.getFirst(), time) / proposed.getSecond();
      result.incrementCount(proposed.getFirst(), weights[i]);
    }
    return result;
  }

  /**
   * Probability that the process visits exactly the states of path, in order, and is in the
   * last one at the given time: a corner of the exponential of the rate matrix restricted to
   * the path.
   */
  private double pathProbability(List<S> path, double time) {
    int n = path.size();
    double[][] rates = new double[n][n];
    for (int i = 0; i < n; i++) {
      double hold = process.holdRate(path.get(i));
      rates[i][i] = -hold;
      if (i + 1 < n)
        rates[i][i + 1] = hold * process.transitionProbability(path.get(i), path.get(i + 1));
    }
    return RateMtxUtils.marginalTransitionMtx(rates, time)[0][n - 1];
  }
}
