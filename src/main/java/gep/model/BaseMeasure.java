/*
 * Contract for the fallback distribution that draws a state from read-write and read-only
 * sufficient statistics.
 */
package gep.model;

import java.util.Random;

public interface BaseMeasure<C,S> {
  public S sampleState(
    Random rand,
    SufficientStatistics<C,S> readWriteSuffStat,
    SufficientStatistics<C,S> readOnlySuffViews);
}
