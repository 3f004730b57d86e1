package pty.smc;

import fig.basic.Pair;

import java.util.Random;

/**
 * Proposal of a sequential Monte Carlo sampler: next returns the new state with its log weight.
 */
public interface ParticleKernel<S> {
  public Pair<S, Double> next(Random rand, S current);

  public int nIterationsLeft(S partialState);

  public S getInitial();
}
