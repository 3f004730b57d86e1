/*
 * Runs the EStep and MStep programs and checks their printed output. It also checks
 * RescaledBaumWelch's likelihood and posteriors against a brute-force sum over all 27 state paths
 * of a 3-step chain.
 */
package zalsavex.hmm;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import org.junit.Test;

import testutil.Capture;

public class HMMProgramsTest
{
  @Test public void eStepTestFindsBaumWelchAndGibbsConsistent() throws Exception
  {
    String out = Capture.out(() -> EStep.EStepTest.main(new String[0]));
    // EStepTest must print exactly the toString of the parameter drawn from Random(1) with
    // arguments 3 and 2; surrounding whitespace is ignored.
    assertEquals(ParamUtils.randomUniParam(new Random(1), 3, 2).toString().trim(), out.trim());
  }

  @Test public void mStepMainRecoversTheParameterItSampledFrom() throws Exception
  {
    // Splitting on the header gives the text before the first parameter plus one piece per
    // parameter. Length 3 therefore means two parameters, read as truth, then estimate.
    String[] params = Capture.out(() -> MStep.main(new String[0])).split("Init vector:");
    assertEquals(3, params.length);
    double[] truth = numbers(params[1]), estimate = numbers(params[2]);
    assertEquals(10 + 100 + 100, truth.length);
    // Numbers are paired by position, each within 0.05.
    for (int i = 0; i < truth.length; i++) assertEquals(truth[i], estimate[i], 0.05);
  }

  /** RescaledBaumWelch (whose main only times it) on a 3-step chain against brute-force enumeration. */
  @Test public void forwardBackwardMatchesEnumeration()
  {
    Param param = ParamUtils.randomUniParam(new Random(4), 3, 2);
    List<Integer> obs = Arrays.asList(1, 0, 1);
    RescaledBaumWelch e = new RescaledBaumWelch();
    e.compute(obs, param);

    double z = 0;
    double[][] node = new double[3][3];
    double[][][] pair = new double[2][3][3];
    int[] s = new int[3];
    // Each path's weight w is initVec times its emissions and transitions. node and pair collect
    // unnormalised marginals, and z totals the probability of obs.
    for (s[0] = 0; s[0] < 3; s[0]++) for (s[1] = 0; s[1] < 3; s[1]++) for (s[2] = 0; s[2] < 3; s[2]++)
    {
      double w = param.initVec.p(s[0]);
      // At t = 0 the transition factor is 1, so only initVec and the first emission contribute.
      for (int t = 0; t < 3; t++) w *= (t > 0 ? param.transMtx.p(s[t - 1], s[t]) : 1) * param.emiMtx.p(s[t], obs.get(t));
      z += w;
      for (int t = 0; t < 3; t++) node[t][s[t]] += w;
      for (int t = 0; t < 2; t++) pair[t][s[t]][s[t + 1]] += w;
    }
    assertEquals(Math.log(z), e.logll(), 1e-12);
    for (int t = 0; t < 3; t++) for (int a = 0; a < 3; a++)
    {
      // A posterior is the accumulated path weight divided by z.
      assertEquals(node[t][a] / z, e.oneNodePosterior(t)[a], 1e-12);
      if (t < 2) for (int b = 0; b < 3; b++) assertEquals(pair[t][a][b] / z, e.twoNodesPosterior(t)[a][b], 1e-12);
    }
  }

  private static double[] numbers(String text)
  {
    // Matches unsigned decimals with an optional E exponent, so "1.0E-4" reads as 1.0E-4. A minus
    // sign is outside the match, so -0.5 reads as 0.5.
    return Pattern.compile("[0-9.]+(E-?[0-9]+)?").matcher(text).results().mapToDouble(m -> Double.parseDouble(m.group())).toArray();
  }
}
