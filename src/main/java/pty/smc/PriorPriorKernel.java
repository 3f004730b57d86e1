package pty.smc;

import fig.basic.Pair;

import java.util.List;
import java.util.Random;

import nuts.math.Sampling;

/**
 * Proposes each merge from the coalescent prior: a waiting time of rate k(k-1)/2 for k roots and
 * a uniform pair of roots. The weight is the likelihood ratio of the merged forest over the old.
 */
public class PriorPriorKernel implements ParticleKernel<PartialCoalescentState> {
  private final PartialCoalescentState initial;

  public PriorPriorKernel(PartialCoalescentState initial) {
    this.initial = initial;
  }

  @Override
  public Pair<PartialCoalescentState, Double> next(Random rand, PartialCoalescentState current) {
    int k = current.nRoots();
    double delta = Sampling.sampleExponential(rand, 2.0 / (k * (k - 1)));
    List<Integer> pair = Sampling.sampleWithoutReplacement(rand, k, 2);
    PartialCoalescentState next = current.coalesce(pair.get(0), pair.get(1), delta);
    return Pair.makePair(next, next.logLikelihood() - current.logLikelihood());
  }

  @Override
  public int nIterationsLeft(PartialCoalescentState partialState) {
    return partialState.nRoots() - 1;
  }

  @Override
  public PartialCoalescentState getInitial() {
    return initial;
  }
}
