/*
 * Base measure for split contexts. With probability nObs/(nObs+alpha0) it reuses a symbol from the
 * base-measure counts, and otherwise it draws one uniformly from 0 to nSymbols-1. It records the
 * symbol in the read-write counts and pairs it with a fresh uniform u.
 */
package gep.model;

import java.util.Random;

import nuts.util.Counter;

public class SplitBaseMeasure implements BaseMeasure<SplitContext,SplitContext> {

  private final double alpha0; 
  private final int nSymbols;

  public SplitBaseMeasure(double alpha0, int nSymbols) {
    this.alpha0 = alpha0;
    this.nSymbols = nSymbols;
  }


  @Override
  public SplitContext sampleState(Random rand, SufficientStatistics<SplitContext,SplitContext> readWriteSuffStat, SufficientStatistics<SplitContext,SplitContext> readOnlySuffStats) {
    // Drawn before the cache decision, so u is taken from the random stream at the same point
    // whichever branch follows.
    double unif = rand.nextDouble();
    Counter ssRW = readWriteSuffStat.getBaseMeasureStats();
    Counter ssR = readOnlySuffStats.getBaseMeasureStats();
    double nObs = ssRW.totalCount() + ssR.totalCount(); 
    Integer result = null;
    if (rand.nextDouble() < nObs / (nObs+alpha0)) {
      // The cast requires the base-measure counters to hold Integer symbols.
      result = (Integer) Predictives.sampleCache(rand, ssRW, ssR);
    } else {
      result = rand.nextInt(nSymbols);
    }
    ssRW.incrementCount(result, 1);
    return new SplitContext(unif, result);
  }

}
