/*
 * Checks the stick-breaking arithmetic: each added break v takes that fraction of the length still
 * unbroken, and weights, index lookup and the large-stick list all follow from those products. An
 * immutable wrapper must show later changes made through the stick it wraps while rejecting its
 * own writes. The last test has a DPM sample add sticks until the unbroken remainder is at most a
 * threshold, with one location per stick.
 */
package slice.stickrep;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class SticksTest
{
  private static final double EPS = 1e-12;

  @Test public void weightsAreBreaksOfTheRemainingStick()
  {
    Sticks sticks = new LinkedSticks();
    sticks.add(0.5);
    sticks.add(0.5);
    sticks.add(0.2);
    // Weights: 0.5, then 0.5 * 0.5 = 0.25, then 0.2 * 0.25 = 0.05, which leaves 0.25 - 0.05 = 0.2
    // unbroken.
    assertEquals(0.5, sticks.retreiveW(0), EPS);
    assertEquals(0.25, sticks.retreiveW(1), EPS);
    assertEquals(0.05, sticks.retreiveW(2), EPS);
    assertEquals(0.2, sticks.remainingStickLength(), EPS);

    // A point in [0, 1) maps to the stick whose cumulative interval holds it: [0, 0.5), [0.5,
    // 0.75) and [0.75, 0.8), so 0.77 lands in the third.
    assertEquals(0, sticks.retreiveIndex(0.0));
    assertEquals(0, sticks.retreiveIndex(0.49));
    assertEquals(1, sticks.retreiveIndex(0.5));
    assertEquals(2, sticks.retreiveIndex(0.77));
    // The third stick weighs 0.05, so it is left out at 0.05 and kept at 0.04.
    assertEquals(Arrays.asList(0, 1), sticks.largeSticks(0.05));
    assertEquals(Arrays.asList(0, 1, 2), sticks.largeSticks(0.04));

    // With v0 = 0.9: w1 = 0.5 * 0.1 = 0.05, and the remainder becomes 0.1 * 0.5 * 0.8 = 0.04.
    sticks.updateV(0, 0.9); // the later weights follow
    assertEquals(0.9, sticks.retreiveW(0), EPS);
    assertEquals(0.05, sticks.retreiveW(1), EPS);
    assertEquals(0.04, sticks.remainingStickLength(), EPS);
  }

  @Test public void immutableSticksAreALiveReadOnlyView()
  {
    Sticks sticks = new LinkedSticks();
    sticks.add(0.5);
    Sticks view = new ImmutableSticks(sticks);
    sticks.add(0.5);
    sticks.updateV(0, 0.2);
    assertEquals(2, view.nSticks());
    // The view was built over one stick but sees the second, and w1 = 0.5 * (1 - 0.2) = 0.4.
    assertEquals(0.4, view.retreiveW(1), EPS);
    try { view.updateV(0, 0.3); fail(); } catch (UnsupportedOperationException e) { }
    try { view.add(0.3); fail(); } catch (UnsupportedOperationException e) { }
  }

  static class Point implements Location<Double>
  {
    public double unnormLoglikelihood(Double x) { return 0; }
    public Double sample(Random rand) { return 0.0; }
  }

  @Test public void ensureEnoughSticksDescribesEveryStickAboveTheSlice()
  {
    DPMSample<Point, Double> sample = new DPMSample<Point, Double>();
    sample.setAlpha0(2);
    sample.ensureEnoughSticks(1e-3, new LocationDistribution<Point, Double>() {
      public Point sample(Random rand) { return new Point(); }
      public LocationDistribution<Point, Double> posterior(List<Double> data) { return this; }
      public Point samplePosterior(Random rand, List<Double> data) { return new Point(); }
    }, new Random(1));
    // Besides the remainder bound, the sample must hold more than one stick and exactly one
    // location per stick.
    assertTrue(sample.getSticks().remainingStickLength() <= 1e-3);
    assertTrue(sample.getSticks().nSticks() > 1);
    assertEquals(sample.getSticks().nSticks(), sample.getLocationParams().size());
  }
}
