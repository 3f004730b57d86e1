/*
 * Draws a waiting time and a next state for a context. The draws combine read-only statistics
 * fixed at construction with read-write statistics passed to each call, and the draws also update
 * the read-write ones. The state is taken from the context's cached counts with probability
 * n/(n+alpha), and otherwise from the backoff context, recursing until the hierarchy returns null
 * and the base measure is used. The time comes from TP.sample, using transition counts plus the
 * context hyperparameter and accumulated waiting time plus beta0. sample draws the time before the
 * state, so the time sees the counts before the new transition is recorded.
 */
package gep.model;

import fig.basic.Pair;

import gep.util.TP;

import java.util.Random;

import nuts.util.Counter;
import nuts.util.CounterMap;

public class Predictives<C,S> {

  public final SufficientStatistics<C,S> readOnlySuffStats;
  public final ContextHierarchy<C> contextHierarchy;
  public final BaseMeasure<C,S> baseMeasure;
  public final HyperParamProvider<C> hyperParams;
  /**
   * Added to a context's accumulated waiting time in sampleTime, and also read by SplitHyperParams
   * when it resamples.
   */
  public final double beta0;

  private double alpha(C context) {
    return hyperParams.getHyperParam(context);
  }
  public static Predictives<SplitContext,SplitContext> splitPredictives(SufficientStatistics<SplitContext,SplitContext> readOnlySuffStats, double bmAlpha0, double alphaLevel1, double alphaLevel2, double alphaLevel3, int nSym, double beta0, double gamma0) {
    return new Predictives<SplitContext,SplitContext>(readOnlySuffStats, new SplitHierarchy(), new SplitBaseMeasure(bmAlpha0, nSym), new SplitHyperParams(alphaLevel1, alphaLevel2, alphaLevel3, nSym, gamma0), beta0);
  }
  public Predictives(SufficientStatistics<C,S> readOnlySuffStats, ContextHierarchy<C> contextHierarchy, BaseMeasure<C,S> baseMeasure, HyperParamProvider<C> hyperParmams, double beta0) {
    this.readOnlySuffStats = readOnlySuffStats;
    this.contextHierarchy = contextHierarchy;
    this.baseMeasure = baseMeasure;
    this.hyperParams = hyperParmams;
    this.beta0 = beta0;
  }

  public Pair<S,Double> sample(Random rand, C context, SufficientStatistics<C,S> readWriteSuffStat) {
    double time = sampleTime(rand, context, readWriteSuffStat);
    S state = sampleState(rand, context, readWriteSuffStat);
    return Pair.makePair(state, time);
  }
  
  //TODO: Move somewhere
  private static final Counter DUMMY = new Counter();
  @SuppressWarnings("deprecation")
  public static <C,S> Counter<S> getReadOnly(CounterMap<C,S> map, C key) {
    return map.hasCounter(key) ? map.getCounter(key) : DUMMY;
  }


  private double sampleTime(Random rand, C context, SufficientStatistics<C,S> readWriteSuffStat) {
    Counter<S> currentCacheRW = readWriteSuffStat.getStateTransitionStats().getCounter(context);
    // Unlike the read-write map, which goes straight to getCounter, the read-only map is read
    // through getReadOnly.
    Counter<S> currentCacheR = getReadOnly(readOnlySuffStats.getStateTransitionStats(), context);

    // For example, 3 transitions recorded read-write, 5 read-only and a hyperparameter of 1.0 give
    // alpha = 9.0.
    double alpha = currentCacheRW.totalCount() + currentCacheR.totalCount() + alpha(context);

    Counter<C> waitingTimeStatsRW = readWriteSuffStat.getWaitingTimeStats();
    Counter<C> waitingTimeStatsR = readOnlySuffStats.getWaitingTimeStats();
    // For example, waiting times of 2.5 and 4.0 with beta0 = 1.0 give beta = 7.5.
    double beta = waitingTimeStatsRW.getCount(context) + waitingTimeStatsR.getCount(context) + beta0;
    double sample = TP.sample(rand, alpha, beta);
    // A non-positive or NaN draw aborts. Otherwise the time is added to the context's read-write
    // waiting total, so later draws see it.
    if (!(sample > 0))
      throw new RuntimeException();
    waitingTimeStatsRW.incrementCount(context, sample);
    return sample;
  }

  public S sampleState(Random rand, C context, SufficientStatistics<C,S> readWriteSuffStat) {
    Counter<S> currentCacheRW = readWriteSuffStat.getStateTransitionStats().getCounter(context);
    Counter<S> currentCacheR = getReadOnly(readOnlySuffStats.getStateTransitionStats(), context);

    double nObsInCurContxt = currentCacheRW.totalCount() + currentCacheR.totalCount();
    double alpha = alpha(context);
    // With n cached observations the cache is chosen with probability n/(n+alpha); for example,
    // n=3 and alpha=1 give 0.75. When n is 0 the test is never true, so the draw always recurses
    // to the backoff.
    S result = rand.nextDouble() < nObsInCurContxt / (nObsInCurContxt + alpha) ? sampleCache(rand, currentCacheRW, currentCacheR) : recurse(rand, context, readWriteSuffStat);
    // The result is counted in this context even when it came from a backoff level, so every level
    // along the recursion path records the draw.
    currentCacheRW.incrementCount(result, 1);
    return result;
  }

  
  /**
   * Picks an item with probability proportional to its count across both counters, walking the
   * read-write counts and then the read-only ones until the running sum reaches u. For example, RW
   * {a:1}, R {b:3} and u=2.0 pass a at sum 1 and return b at sum 4. Throws when no item is
   * reached, for example when both counters are empty.
   */
  public static <S> S sampleCache(Random rand, Counter<S> currentCacheRW, Counter<S> currentCacheR) {
    double totalMass = currentCacheR.totalCount() + currentCacheRW.totalCount();
    double u = rand.nextDouble() * totalMass;
    double sum = 0.0;
    for (S item: currentCacheRW) {
      sum += currentCacheRW.getCount(item);
      if (sum >= u)
        return item;
    }
    for (S item: currentCacheR) {
      sum += currentCacheR.getCount(item);
      if (sum >= u)
        return item;
    }
    throw new RuntimeException();
  }

  private S recurse(Random rand, C context, SufficientStatistics<C,S> readWriteSuffStat) {
    C backoff = contextHierarchy.backoff(context);
    // A null backoff marks the top of the hierarchy; the base measure then draws using both the
    // read-write and the read-only statistics.
    return backoff == null ? baseMeasure.sampleState(rand, readWriteSuffStat, readOnlySuffStats) : sampleState(rand, backoff, readWriteSuffStat);
  }

}
