package conifer.fastpf;

import fig.basic.Option;
import fig.basic.Pair;
import fig.basic.UnorderedPair;

import goblin.Taxon;

import java.util.List;
import java.util.Random;

import nuts.math.Sampling;

import pty.RootedTree;
import pty.smc.ParticleKernel;

/**
 * Grows a FastParticle from the prior: the next taxon goes on a uniformly chosen edge, and the two
 * new branch lengths are drawn from the branch length prior. The weight is the likelihood ratio.
 */
public class FastPriorPrior implements ParticleKernel<FastParticle> {
  private final FastParticle initial;
  private final SimplePriorOptions priorOptions;

  public FastPriorPrior(FastParticle initial, FastPriorPriorOptions options, SimplePriorOptions priorOptions) {
    this.initial = initial;
    this.priorOptions = priorOptions;
  }

  @Override
  public Pair<FastParticle, Double> next(Random rand, FastParticle current) {
    List<UnorderedPair<Taxon, Taxon>> edges = current.edges();
    UnorderedPair<Taxon, Taxon> edge = edges.isEmpty() ? null : edges.get(rand.nextInt(edges.size()));
    double newLength = Sampling.sampleExponential(rand, priorOptions.meanBranchLength);
    double stemLength = Sampling.sampleExponential(rand, priorOptions.meanBranchLength);
    FastParticle next = current.graft(edge, newLength, stemLength);
    return Pair.makePair(next, next.logLikelihood - current.logLikelihood);
  }

  @Override
  public int nIterationsLeft(FastParticle partialState) {
    return partialState.nTaxaLeft();
  }

  @Override
  public FastParticle getInitial() {
    return initial;
  }

  public static class FastPriorPriorOptions {
  }

  /**
   * Independent exponential branch lengths.
   */
  public static class SimplePriorOptions {
    @Option public double meanBranchLength = 0.1;

    public double logDensity(RootedTree tree) {
      double result = 0.0;
      for (double length : tree.branchLengths().values()) {
        result += Sampling.exponentialLogDensity(meanBranchLength, length);
      }
      return result;
    }
  }
}
