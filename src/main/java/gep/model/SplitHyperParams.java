/*
 * Supplies concentration parameters for split contexts: one value per symbol at level 0, and
 * single shared values at levels 1 and 2. sample redraws every per-symbol value with
 * SampleUtils.sampleGamma(a, b). Here a is alphaLevel2 plus the transition count of that symbol's
 * symbol-only context. b is gamma0 plus log ratios of the waiting totals of contexts carrying that
 * symbol. getHyperParam and getGammas expose the redrawn values.
 */
package gep.model;

import fig.prob.SampleUtils;

import java.util.Collections;
import java.util.List;
import java.util.Random;

import nuts.util.CollUtils;
import nuts.util.Counter;

public class SplitHyperParams implements HyperParamProvider<SplitContext> {
  /**
   * Indexed by symbol x. All entries start at the same constructor value and change independently
   * once sample runs.
   */
  private final List<Double> alphaLevel1 = CollUtils.list();
  private final double alphaLevel2, alphaLevel3;
  private final double gamma0;
  
  public SplitHyperParams(double alphaLevel1, double alphaLevel2, double alphaLevel3, int nSym, double gamma0) {
    for (int i = 0; i < nSym; i++)
      this.alphaLevel1.add(alphaLevel1);
    this.alphaLevel2 = alphaLevel2;
    this.alphaLevel3 = alphaLevel3;
    this.gamma0 = gamma0;
  }

  public List<Double> getGammas() {
    // A read-only view backed by the live list, so it reflects later resampling.
    return Collections.unmodifiableList(alphaLevel1);
  }
  
  @Override
  public double getHyperParam(SplitContext context) {
    int level = context.level();
    if (level == 0)
      return alphaLevel1.get(context.getX());
    else if (level == 1)
      return alphaLevel2;
    else if (level == 2)
      return alphaLevel3;
    else
      throw new RuntimeException();
  }

  //b/(sample) ~ Gamma(a, b)
  private double getA(int x, SufficientStatistics<SplitContext,SplitContext> stats) {
    SplitContext xCtxt = new SplitContext(x);
    // For example, alphaLevel2 = 1.0 and 4 recorded transitions out of (-1, x) give a = 5.0.
    return alphaLevel2 + stats.getStateTransitionStats().getCounter(xCtxt).totalCount();
  }
  
  private double getB(int x, SufficientStatistics<SplitContext,SplitContext> stats, double beta0) {
    double sum = gamma0;
    Counter<SplitContext> jumpStats = stats.getWaitingTimeStats();
    // getX is called on every waiting-time key, so each key must carry a non-negative symbol.
    for (SplitContext ctxt: jumpStats.keySet()) {
      if (ctxt.getX() == x)
        sum += Math.log(beta0 + jumpStats.getCount(ctxt)) - Math.log(beta0);
    }
    // A non-positive or NaN sum aborts, and the message carries the inputs.
    if (!(sum > 0))
      throw new RuntimeException("getB() returned " + sum + "\nbeta0=" + beta0 + ",jumpStats=" + jumpStats);
    return sum;
  }
  
  private void sampleGamma(Predictives<SplitContext,SplitContext> pdfs, Random rand, int x) {
    // Only the predictive's read-only statistics are used, not any read-write counts.
    SufficientStatistics<SplitContext,SplitContext> stats = pdfs.readOnlySuffStats;
    double beta0 = pdfs.beta0;
    // a and b are read through the predictive's provider, which must be a SplitHyperParams, while
    // the new value is stored in this object.
    double a = ((SplitHyperParams)(pdfs.hyperParams)).getA(x, stats);
    double b = ((SplitHyperParams)(pdfs.hyperParams)).getB(x, stats, beta0);
    double newValue = SampleUtils.sampleGamma(rand, a, b);
    if (!(newValue > 0))
      throw new RuntimeException("sampleGamma() returned " + newValue + ", a=" + a +"," +"b=" + b);
    alphaLevel1.set(x, newValue);
  }

  public void sample(Predictives<SplitContext,SplitContext> pdfs, Random rand) {
    // Symbols are redrawn in order from 0. No draw reads another symbol's value, so the order only
    // affects the random stream.
    for (int i = 0; i < alphaLevel1.size(); i++)
      sampleGamma(pdfs, rand, i);
  }


}
