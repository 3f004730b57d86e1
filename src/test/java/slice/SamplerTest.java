/*
 * Runs the two stick-breaking samplers end to end on small data sets and reads their state through
 * a processor that keeps whatever sample and slice values the sampler passes to it. The truncation
 * test uses a location family whose log-likelihood is zero for every datum, so only the stick
 * weights can shape the cluster indicators. The slice test uses two far-apart Gaussian groups,
 * then checks that no cluster holds points of both groups and that each datum's slice value lies
 * under its cluster's weight. Each test calls basicInit before setProcessor and sample.
 */
package slice;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.Test;

import slice.likelihood.NormalLocation;
import slice.likelihood.NormalMeanFixedVarLocationDist;
import slice.processor.TrivialProcessor;
import slice.stickrep.DPMSample;
import slice.stickrep.Location;
import slice.stickrep.LocationDistribution;

public class SamplerTest
{
  /** Keeps the read-only views the sampler hands to its processor. */
  static class View<L extends Location<D>, D> extends TrivialProcessor<L, D>
  {
    /**
     * Set by the sampler through the two setters below; each call replaces the stored reference,
     * so after the loop the test reads what the last sample call handed over.
     */
    DPMSample<L, D> sample;
    List<Double> aux;
    @Override public void setSample(DPMSample<L, D> sample) { this.sample = sample; }
    @Override public void setAuxiliarySlice(List<Double> aux) { this.aux = aux; }
  }

  static class FlatLocation implements Location<Integer>
  {
    /**
     * Every item scores the same under every cluster, so the likelihood cannot favour any cluster
     * over another.
     */
    public double unnormLoglikelihood(Integer x) { return 0; }
    public Integer sample(Random rand) { return 0; }
  }

  static class FlatPrior implements LocationDistribution<FlatLocation, Integer>
  {
    public FlatLocation sample(Random rand) { return new FlatLocation(); }
    /**
     * The posterior ignores the data and is the prior itself.
     */
    public LocationDistribution<FlatLocation, Integer> posterior(List<Integer> data) { return this; }
    public FlatLocation samplePosterior(Random rand, List<Integer> data) { return new FlatLocation(); }
  }

  /** With a flat likelihood the indicators follow the stick weights alone: a DP(1) puts 30 items in about 4 clusters. */
  @Test public void truncationSamplerDrawsIndicatorsFromTheStickWeights()
  {
    Random rand = new Random(1);
    List<Integer> data = new ArrayList<Integer>();
    for (int i = 0; i < 30; i++) data.add(0);
    Sampler<FlatLocation, Integer> sampler = Sampler.createTruncSampler(data, new FlatPrior(), 1.0);
    sampler.basicInit(3, rand); // 11 sticks
    View<FlatLocation, Integer> view = new View<FlatLocation, Integer>();
    sampler.setProcessor(view);
    double total = 0;
    int n = 0;
    for (int i = 0; i < 60000; i++)
    {
      sampler.sample(rand);
      // Sweeps 10000 to 59900 in steps of 100 give 500 readings; the size of the set of indicator
      // values is the number of occupied clusters in that sweep.
      if (i >= 10000 && i % 100 == 0) { total += new HashSet<Integer>(view.sample.getIndicators()).size(); n++; }
    }
    // The expected cluster count of 30 items under DP(1) is the sum of 1/i for i = 1..30, about
    // 3.99, and the tolerance accepts means from 3 to 5.
    assertEquals(4.0, total / n, 1.0); // uniform over the 11 sticks would give about 10.4
  }

  @Test public void sliceSamplerSeparatesDistantGroupsAndKeepsEachDatumInItsSlice()
  {
    Random rand = new Random(2);
    List<List<Double>> data = new ArrayList<List<Double>>();
    for (int i = 0; i < 40; i++)
    {
      // Items 0-19 scatter around (-20, -20) and items 20-39 around (20, 20), with unit Gaussian
      // noise on each coordinate.
      double centre = i < 20 ? -20 : 20;
      data.add(Arrays.asList(centre + rand.nextGaussian(), centre + rand.nextGaussian()));
    }
    NormalMeanFixedVarLocationDist prior = new NormalMeanFixedVarLocationDist(Arrays.asList(0.0, 0.0), Arrays.asList(100.0, 100.0), Arrays.asList(1.0, 1.0));
    Sampler<NormalLocation, List<Double>> sampler = Sampler.createSliceSampler(data, prior, 1.0);
    sampler.basicInit(3, rand); // cluster 6 starts with items of both groups
    View<NormalLocation, List<Double>> view = new View<NormalLocation, List<Double>>();
    sampler.setProcessor(view);
    for (int i = 0; i < 50000; i++) sampler.sample(rand); // with -ea the Sampler checks its stick formulas
    List<Integer> indicators = view.sample.getIndicators();
    Set<Integer> left = new HashSet<Integer>(indicators.subList(0, 20));
    Set<Integer> right = new HashSet<Integer>(indicators.subList(20, 40));
    // After retainAll, left holds the labels used by both groups, so an empty set means every
    // cluster is confined to one group.
    left.retainAll(right);
    assertTrue(left.isEmpty());
    // Each datum's auxiliary value must lie below the weight of the stick its indicator names.
    for (int i = 0; i < 40; i++)
      assertTrue(view.aux.get(i) < view.sample.getSticks().retreiveW(indicators.get(i)));
  }
}
