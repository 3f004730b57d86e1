/*
 * Tests the particle filters on a two-state hidden Markov chain with eight fixed observations,
 * where the forward algorithm gives the exact answers. The shared kernel's state is a pair {t, x}.
 * next() draws the next hidden state from the initial or transition row and weighs it by the log
 * emission probability of Y[t], so the normalizer estimate targets P(y_1..y_t). The first test
 * reads that estimate after every generation through a monitoring schedule. The second checks the
 * final weights handed out by LazyParticleFilter against the filtering distribution.
 */
package pty.smc;

import static org.junit.Assert.*;

import fig.basic.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import monaco.process.ProcessSchedule;
import monaco.process.ProcessScheduleContext;

import org.junit.Test;

public class ParticleFilterTest
{
  // two-state hidden Markov chain: the bootstrap kernel proposes from the chain and weighs by the
  // emission, so the normalizer is P(y_1..y_t), known by the forward algorithm
  static final double[] INITIAL = {0.5, 0.5};
  static final double[][] TRANSITION = {{0.8, 0.2}, {0.3, 0.7}}, EMISSION = {{0.9, 0.1}, {0.2, 0.8}};
  static final int[] Y = {0, 1, 1, 0, 1, 1, 1, 0};

  /**
   * t counts the observations used so far and x is the current hidden state. The initial x of -1
   * is never read, because t = 0 selects INITIAL.
   */
  static final ParticleKernel<int[]> KERNEL = new ParticleKernel<int[]>() {
    public Pair<int[], Double> next(Random rand, int[] current) {
      int t = current[0];
      double[] prs = t == 0 ? INITIAL : TRANSITION[current[1]];
      // Picks state 0 with probability prs[0], otherwise state 1.
      int x = rand.nextDouble() < prs[0] ? 0 : 1;
      return Pair.makePair(new int[] {t + 1, x}, Math.log(EMISSION[x][Y[t]]));
    }
    // Every particle runs exactly Y.length steps.
    public int nIterationsLeft(int[] state) { return Y.length - state[0]; }
    public int[] getInitial() { return new int[] {0, -1}; }
  };

  /** forward[t][x] = P(y_1..y_t, x_t = x) */
  static double[][] forward()
  {
    // Row 0 stays unused; row t covers the first t observations.
    double[][] f = new double[Y.length + 1][2];
    for (int t = 1; t <= Y.length; t++)
      for (int x = 0; x < 2; x++) {
        double prior = t == 1 ? INITIAL[x] : f[t - 1][0] * TRANSITION[0][x] + f[t - 1][1] * TRANSITION[1][x];
        // For t = 1 and x = 0 with Y[0] = 0: 0.5 * 0.9 = 0.45.
        f[t][x] = prior * EMISSION[x][Y[t - 1]];
      }
    return f;
  }

  @Test public void normalizerEstimateFollowsTheForwardAlgorithmAtEveryGeneration()
  {
    final ParticleFilter<int[]> pf = new ParticleFilter<int[]>();
    pf.N = 20000;
    final List<Double> estimates = new ArrayList<Double>();
    // The schedule never asks to process particles mid-run. It only records the log normalizer,
    // and the generation index must equal the number recorded so far.
    pf.setProcessSchedule(new ProcessSchedule() {
      public void monitor(ProcessScheduleContext context) {
        assertEquals(estimates.size(), context.getGeneration());
        estimates.add(pf.estimateNormalizer());
      }
      public boolean shouldProcess(ProcessScheduleContext context) { return false; }
    });
    final int[] processed = new int[1];
    pf.sample(KERNEL, new ParticleFilter.ParticleProcessor<int[]>() {
      public void process(int[] state, double weight) {
        assertEquals(Y.length, state[0]);
        processed[0]++;
      }
    });
    // Each of the N particles reaches the end and is processed once.
    assertEquals(20000, processed[0]);
    double[][] f = forward();
    assertEquals(Y.length, estimates.size());
    for (int t = 1; t <= Y.length; t++)
      assertEquals(Math.log(f[t][0] + f[t][1]), estimates.get(t - 1), 0.08);
  }

  @Test public void lazyFilterCarriesWeightsToTheFilteringDistribution()
  {
    LazyParticleFilter.ParticleFilterOptions options = new LazyParticleFilter.ParticleFilterOptions();
    options.N = 20000;
    final double[] mass = new double[2];
    new LazyParticleFilter<int[]>(KERNEL, options).sample(new ParticleFilter.ParticleProcessor<int[]>() {
      // Adds up the weight given to each final hidden state.
      public void process(int[] state, double weight) { mass[state[1]] += weight; }
    });
    double[] last = forward()[Y.length];
    // The weights passed to the processor sum to one.
    assertEquals(1.0, mass[0] + mass[1], 1e-9);
    // The mass on state 1 must approach P(x_8 = 1 | y_1..y_8), taken from the last forward row.
    assertEquals(last[1] / (last[0] + last[1]), mass[1], 0.03);
  }
}
