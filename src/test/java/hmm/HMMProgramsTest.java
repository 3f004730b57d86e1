/*
 * Runs the main methods of EStep.EStepTest, MStep and RescaledBaumWelch and parses their printed
 * output. It also checks RescaledBaumWelch against brute-force enumeration of all 27 state paths
 * of a three-step, three-state chain: log-likelihood, one-node moments and pair posteriors.
 * compute is tested in both forms: from observations with the emission matrix, and from an initial
 * vector, a transition matrix and per-step unary potentials.
 */
package hmm;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import org.junit.Test;

import nuts.math.TrMtx;
import testutil.Capture;

public class HMMProgramsTest
{
  @Test public void eStepTestFindsBaumWelchAndGibbsConsistent() throws Exception
  {
    String out = Capture.out(() -> EStep.EStepTest.main(new String[0]));
    // The printed result must equal the 3-state, 2-symbol parameter drawn with seed 1.
    assertEquals(ParamUtils.randomUniParam(new Random(1), 3, 2).toString().trim(), out.trim());
  }

  @Test public void mStepMainRecoversTheParameterItSampledFrom() throws Exception
  {
    // Splitting on the header leaves the text before it, then the true parameter, then the
    // estimate.
    String[] params = Capture.out(() -> MStep.main(new String[0])).split("Init vector:");
    assertEquals(3, params.length);
    double[] truth = numbers(params[1]), estimate = numbers(params[2]);
    // The sizes are 10 initial entries plus two blocks of 100.
    assertEquals(10 + 100 + 100, truth.length);
    for (int i = 0; i < truth.length; i++) assertEquals(truth[i], estimate[i], 0.05);
  }

  @Test public void rescaledBaumWelchMainPrintsANormalisedPosteriorPerPosition() throws Exception
  {
    String[] lines = Capture.out(() -> RescaledBaumWelch.main(new String[0])).trim().split("\n");
    // One timing line, then one posterior line for each of positions 0 to 99.
    assertEquals(101, lines.length);
    assertTrue(lines[0].startsWith("time: "));
    for (int t = 0; t < 100; t++)
    {
      assertTrue(lines[t + 1].startsWith(t + ":["));
      // Each printed posterior must sum to one within 1e-9.
      assertEquals(1.0, Double.parseDouble(lines[t + 1].replaceAll(".*sum: ", "")), 1e-9);
    }
  }

  /** 3-step chain, 3 states: both forms of compute against brute-force enumeration. */
  @Test public void forwardBackwardMatchesEnumeration()
  {
    Random rand = new Random(4);
    Param param = ParamUtils.randomUniParam(rand, 3, 2);
    List<Integer> obs = Arrays.asList(1, 0, 1);
    double[][] unary = new double[3][3];
    // The unary potentials scale each emission by 1 + s + t, so they are unnormalised and differ
    // from the plain emission case.
    for (int t = 0; t < 3; t++) for (int s = 0; s < 3; s++) unary[t][s] = param.emiMtx.p(s, obs.get(t)) * (1 + s + t);

    RescaledBaumWelch e = new RescaledBaumWelch();
    e.compute(obs, param);
    checkAgainstEnumeration(e, param, unary, false);
    double[] init = new double[3];
    for (int s = 0; s < 3; s++) init[s] = param.initVec.p(s);
    // This runs the same chain through the unary form, so the enumeration must use unary in place
    // of emissions.
    e.compute(init, param.transMtx.arrayCopy(), unary);
    checkAgainstEnumeration(e, param, unary, true);
  }

  private static void checkAgainstEnumeration(RescaledBaumWelch e, Param param, double[][] unary, boolean useUnary)
  {
    // z sums the weight of every state path; node and pair add each path's weight to its state at
    // each step and to each adjacent pair.
    double z = 0;
    double[][] node = new double[3][3];
    double[][][] pair = new double[2][3][3];
    int[] s = new int[3];
    for (s[0] = 0; s[0] < 3; s[0]++) for (s[1] = 0; s[1] < 3; s[1]++) for (s[2] = 0; s[2] < 3; s[2]++)
    {
      double w = param.initVec.p(s[0]);
      for (int t = 0; t < 3; t++)
      {
        if (t > 0) w *= param.transMtx.p(s[t - 1], s[t]);
        w *= useUnary ? unary[t][s[t]] : param.emiMtx.p(s[t], e.observations().get(t));
      }
      z += w;
      for (int t = 0; t < 3; t++) node[t][s[t]] += w;
      for (int t = 0; t < 2; t++) pair[t][s[t]][s[t + 1]] += w;
    }
    // The log-likelihood, node moments and pair posteriors must match the normalised enumeration
    // to 1e-12.
    assertEquals(Math.log(z), e.logll(), 1e-12);
    double[][] moments = e.allOneNodeMoments();
    for (int t = 0; t < 3; t++) for (int a = 0; a < 3; a++)
    {
      assertEquals(node[t][a] / z, moments[t][a], 1e-12);
      if (t < 2) for (int b = 0; b < 3; b++) assertEquals(pair[t][a][b] / z, e.twoNodesPosterior(t)[a][b], 1e-12);
    }
  }

  private static double[] numbers(String text)
  {
    // Pulls out each unsigned decimal, with an optional exponent, in printed order.
    return Pattern.compile("[0-9.]+(E-?[0-9]+)?").matcher(text).results().mapToDouble(m -> Double.parseDouble(m.group())).toArray();
  }
}
