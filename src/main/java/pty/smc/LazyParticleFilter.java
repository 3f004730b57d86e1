package pty.smc;

import fig.basic.Option;

import java.util.Random;

/**
 * A particle filter over a fixed kernel that resamples lazily: only when the effective sample
 * size falls to essRatioThreshold * N or below.
 */
public class LazyParticleFilter<S> {
  private final ParticleKernel<S> kernel;
  private final ParticleFilterOptions options;

  public LazyParticleFilter(ParticleKernel<S> kernel, ParticleFilterOptions options) {
    this.kernel = kernel;
    this.options = options;
  }

  public void sample(ParticleFilter.ParticleProcessor<S> processor) {
    ParticleFilter<S> filter = new ParticleFilter<S>();
    filter.N = options.N;
    filter.rand = options.rand;
    filter.essRatioThreshold = options.essRatioThreshold;
    filter.sample(kernel, processor);
  }

  public static class ParticleFilterOptions {
    @Option(gloss = "Number of particles")
    public int N = 100;
    @Option
    public Random rand = new Random(1);
    @Option(gloss = "Resample when the effective sample size is at most this fraction of N")
    public double essRatioThreshold = 0.5;
  }
}
