package pty.smc;

import fig.basic.Option;
import fig.basic.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import monaco.process.ProcessSchedule;
import monaco.process.ProcessScheduleContext;

import nuts.math.MeasureZeroException;
import nuts.math.Sampling;
import nuts.util.Counter;
import nuts.util.MathUtils;

/**
 * Sequential Monte Carlo: N particles start at the kernel's initial state and are moved by the
 * kernel until no iteration is left; their log weights accumulate, and they are resampled
 * (multinomially) when the effective sample size falls to essRatioThreshold * N or below.
 */
public class ParticleFilter<S> {
  @Option(gloss = "Number of particles")
  public int N = 100;
  @Option
  public Random rand = new Random(1);

  /** 1 resamples after every generation; LazyParticleFilter sets it lower. */
  double essRatioThreshold = 1.0;
  private ProcessSchedule schedule = null;
  private double logNormalizer = 0.0;

  public void setProcessSchedule(ProcessSchedule schedule) {
    this.schedule = schedule;
  }

  /**
   * Log of the estimated normalizer, up to the last generation done (also while sampling).
   */
  public double estimateNormalizer() {
    return logNormalizer;
  }

  /**
   * The processor gets every particle with its normalized weight at the last generation, and at
   * each generation the schedule asks for; the schedule is told of every generation.
   */
  public void sample(ParticleKernel<S> kernel, ParticleProcessor<S> processor) {
    List<S> particles = new ArrayList<S>();
    double[] logWeights = new double[N];
    for (int i = 0; i < N; i++) {
      particles.add(kernel.getInitial());
      logWeights[i] = -Math.log(N);
    }
    logNormalizer = 0.0;
    for (int generation = 0; kernel.nIterationsLeft(particles.get(0)) > 0; generation++) {
      for (int i = 0; i < N; i++) {
        Pair<S, Double> next = kernel.next(rand, particles.get(i));
        particles.set(i, next.getFirst());
        logWeights[i] += next.getSecond();
      }
      double logSum = MathUtils.logSum(logWeights);
      if (logSum == Double.NEGATIVE_INFINITY) {
        throw new MeasureZeroException("All particles have weight zero at generation " + generation);
      }
      logNormalizer += logSum;
      List<Double> weights = new ArrayList<Double>();
      double sumOfSquares = 0.0;
      for (int i = 0; i < N; i++) {
        weights.add(Math.exp(logWeights[i] - logSum));
        sumOfSquares += weights.get(i) * weights.get(i);
      }
      ProcessScheduleContext context = new ProcessScheduleContext(generation);
      if (kernel.nIterationsLeft(particles.get(0)) == 0 || (schedule != null && schedule.shouldProcess(context))) {
        for (int i = 0; i < N; i++) {
          processor.process(particles.get(i), weights.get(i));
        }
      }
      if (schedule != null) {
        schedule.monitor(context);
      }
      if (1.0 / sumOfSquares <= essRatioThreshold * N) {
        Counter<Integer> counts = Sampling.efficientMultinomialSampling(rand, weights, N);
        List<S> resampled = new ArrayList<S>();
        for (int i : counts) {
          for (int c = 0; c < counts.getCount(i); c++) {
            resampled.add(particles.get(i));
          }
        }
        particles = resampled;
        for (int i = 0; i < N; i++) {
          logWeights[i] = -Math.log(N);
        }
      } else {
        for (int i = 0; i < N; i++) {
          logWeights[i] = Math.log(weights.get(i));
        }
      }
    }
  }

  public static interface ParticleProcessor<S> {
    public void process(S state, double weight);
  }

  public static class DoNothingProcessor<S> implements ParticleProcessor<S> {
    @Override
    public void process(S state, double weight) {
    }
  }

  /**
   * Keeps every state handed over, with its weight.
   */
  public static class StoreProcessor<S> implements ParticleProcessor<S> {
    private final List<S> states = new ArrayList<S>();
    private final List<Double> weights = new ArrayList<Double>();

    @Override
    public void process(S state, double weight) {
      states.add(state);
      weights.add(weight);
    }

    public S argmax() {
      int best = 0;
      for (int i = 1; i < states.size(); i++) {
        if (weights.get(i) > weights.get(best)) {
          best = i;
        }
      }
      return states.get(best);
    }

    public S sample(Random rand) {
      return states.get(Sampling.sample(rand, weights));
    }
  }
}
