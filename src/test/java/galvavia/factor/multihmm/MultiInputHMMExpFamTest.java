package galvavia.factor.multihmm;

import static org.junit.Assert.*;

import galvavia.factor.FactorUtils;
import galvavia.factor.multisites.MSFactorGraph;
import galvavia.factor.multisites.MSUnaryMap;

import java.util.Collections;

import org.junit.Test;

/**
 * Builds a factor graph with one unary (0.3, 0.7) and a MultiInputHMM whose arrays are all uniform
 * or identity. It then checks that `moments` returns NaN for the last state while
 * `getExtendedStatistics` keeps both values.
 */
public class MultiInputHMMExpFamTest
{
  // moments() blanks the last state of what it returns; the extended statistics must keep theirs
  @Test public void extendedStatisticsKeepTheLastState()
  {
    MSFactorGraph<Integer> fg = FactorUtils.newFactorGraph();
    fg.addUnary(0, new double[][] {{0.3, 0.7}});
    // With flat transitions and initial values and an identity emission table, the unary is the
    // only non-flat input, so the statistics should reproduce 0.3 and 0.7.
    MultiInputHMM hmm = new MultiInputHMM(new double[][] {{0.5, 0.5}, {0.5, 0.5}}, new double[] {0.5, 0.5},
        new double[] {1, 1}, new double[][][] {{{1, 0}, {0, 1}}});
    MultiInputHMMExpFam<Integer> family = new MultiInputHMMExpFam<Integer>(Collections.singletonList(0), hmm, false);
    MSUnaryMap<Integer> moments = family.moments(MSUnaryMap.fromMSFactorGraphUnaryParameters(fg, Collections.singletonList(0), true));
    assertTrue(Double.isNaN(moments.getUnaryArray(0)[0][1]));
    double[] extended = family.getExtendedStatistics().getUnaryArray(0)[0];
    assertEquals(0.3, extended[0], 1e-9);
    assertEquals(0.7, extended[1], 1e-9);
  }
}
