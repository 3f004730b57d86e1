/*
 * Tests for the sand samplers and demo programs. Most tests run a program's main under
 * Capture.out, parse what it prints, and compare it with values computed inline: posterior
 * quantiles of the geometric chain, a rate estimate rebuilt from the printed chains, and the exact
 * posterior of a truncated Poisson kernel. Two tests run the same sampler with first- and
 * second-order bounds on the same seed and require identical hidden states.
 * PoissonTest.useSecondOrder is static, so it is put back to false afterwards to keep it from
 * leaking into other tests.
 */
package sand;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import nuts.util.MathUtils;

import org.junit.Test;

import testutil.Capture;

public class SandProgramsTest
{
  /** The exact posterior of each chain state is P(s) = (3/4) 4^-s, so state s is the first with u <= 1 - 4^-(s+1). */
  @Test public void geometricChainStatesAreTheExactPosteriorQuantilesOfTheUniforms() throws Exception
  {
    // The first printed line holds the uniforms as "Samples: [..]", and the last line holds the
    // chain states as an array.
    String[] lines = Capture.out(() -> GeometricKernetlTest.main(new String[0])).split("\n");
    String[] uniforms = lines[0].replaceAll("Samples: \\[|\\]", "").split(", ");
    String[] states = lines[lines.length - 1].replaceAll("[\\[\\] ]", "").split(",");
    assertEquals(5, states.length);
    assertEquals("0", states[0]);
    for (int t = 1; t < 5; t++) {
      // Only the uniform at even index 2t is checked against state t.
      double u = Double.parseDouble(uniforms[2 * t]);
      int s = 0;
      while (u > 1 - Math.pow(4, -(s + 1))) s++;
      assertEquals("state " + t, s, Integer.parseInt(states[t]));
    }
  }

  @Test public void poissonTestPrintsEachChainAndTheRateEstimate() throws Exception
  {
    String out = Capture.out(() -> PoissonTest.main(new String[] { "2", "5", "2", "0.2", "false" }));
    // Splitting on the separator and subtracting one counts the "---" lines, one per chain.
    assertEquals(2, out.split("\n---\n").length - 1);
    assertTrue(out, out.matches("(?s)0 -- \\d+ -- \\d+ -- \\d+ -- \\d+ ?\n.*"));
    // The offset 8 is the length of "Result: ".
    double result = Double.parseDouble(out.substring(out.lastIndexOf("Result: ") + 8).trim());
    // the estimate from the chains' final samples alone: hidden states are the first of each pair
    String[] lines = out.split("\n");
    double sum = 0, denom = 0;
    for (int i = 1; i < lines.length; i++) {
      if (!lines[i].equals("---")) continue;
      // Parentheses are dropped, so a chain line becomes 10 numbers, read as 5 pairs.
      String[] tokens = lines[i - 1].replaceAll("[()]", "").trim().split(" +");
      assertEquals(10, tokens.length);
      // j visits only the hidden states (even positions); each step adds (current - 2) / previous,
      // for example previous 4 and current 6 give 1.0, and a previous of zero is skipped to avoid
      // dividing by it.
      for (int j = 2; j < tokens.length; j += 2) {
        int previous = Integer.parseInt(tokens[j - 2]);
        if (previous == 0) continue;
        denom++;
        sum += (Integer.parseInt(tokens[j]) - 2.0) / previous;
      }
    }
    assertEquals(sum / denom, result, 1e-12);
  }

  @Test public void firstAndSecondOrderBoundsGiveTheSameExactSample() throws Exception
  {
    PoissonTest test = new PoissonTest();
    List<String> samples = new ArrayList<String>();
    Capture.out(() -> {
      // Generating once before the loop lets both bound orders see the same observations, and a
      // fresh Random(3) gives both the same seed.
      test.generate();
      for (boolean secondOrder : new boolean[] { false, true }) {
        PoissonTest.useSecondOrder = secondOrder;
        samples.add(Arrays.toString(test.createSampler().sample(new Random(3)).getLegacyHMMHiddenStates()));
      }
    });
    // Reset outside the lambda so the static flag does not leak into later tests.
    PoissonTest.useSecondOrder = false;
    assertEquals(samples.get(0), samples.get(1));
  }

  @Test public void generateDrawsTheFirstObservationFromTheFirstHiddenState()
  {
    PoissonTest test = new PoissonTest();
    double sum = 0;
    // The Monte Carlo mean of the first observation over 20000 generated datasets must match
    // rate(0) within 0.05.
    for (int i = 0; i < 20000; i++) {
      test.generate();
      sum += test.observations[0];
    }
    assertEquals(new PoissonKernel().rate(0), sum / 20000, 0.05);
  }

  /** TreeSampler's main on a truncation of 10 states and one observation: the draws follow the exact posterior. */
  @Test public void treeSamplerDrawsFromTheExactPosterior()
  {
    int truncation = 10, observation = 6;
    TransitionKernel kernel = new TruncatedKernel(new PoissonKernel(), truncation);
    List<TreeSampler> children = new ArrayList<TreeSampler>();
    // The tree is a root over the initial-distribution node, whose one child is the emission
    // likelihood of observation 6.
    children.add(new TreeSampler(Kernels.emissionLikelihood(kernel, observation)));
    TreeSampler sampler = new TreeSampler(java.util.Collections.singletonList(
        new TreeSampler(Kernels.initialDistKernel(kernel), children)));
    double[] counts = new double[truncation];
    Random rand = new Random(1);
    for (int i = 0; i < 20000; i++)
      counts[sampler.sample(rand).getChildren().get(0).getSample()] += 1.0 / 20000;
    double[] exact = new double[truncation];
    double sum = 0;
    for (int s = 0; s < truncation; s++) {
      double norm = 0;
      // norm renormalises the emission over the truncated support y < 10.
      for (int y = 0; y < truncation; y++) norm += MathUtils.poisson(new PoissonKernel().rate(s), y);
      // Unnormalised posterior: prior mass of s under rate(0) times the likelihood of observation
      // 6, divided by the truncation norm.
      exact[s] = MathUtils.poisson(new PoissonKernel().rate(0), s) * MathUtils.poisson(new PoissonKernel().rate(s), observation) / norm;
      sum += exact[s];
    }
    for (int s = 0; s < truncation; s++)
      assertEquals("state " + s, exact[s] / sum, counts[s], 0.015);
  }

  /** A chain of 2, 2, 6 then 6 states: the second-order bounds must sum each child's states once. */
  @Test public void secondOrderBoundsAgreeWhenTheStateCountGrows() throws Exception
  {
    final int[] sizes = { 2, 2, 6, 6 };
    List<String> samples = new ArrayList<String>();
    Capture.out(() -> {
      for (boolean secondOrder : new boolean[] { false, true }) {
        TransitionKernel[] trans = new TransitionKernel[4];
        ObservedEmissionKernel[] obs = new ObservedEmissionKernel[4];
        for (int t = 0; t < 4; t++) {
          final int from = t == 0 ? 1 : sizes[t - 1], to = sizes[t];
          trans[t] = new TransitionKernel() {
            // For to = 6 the exponents over the six next states are 1, 2, 3, 4, 5, 5, giving 1/2 +
            // 1/4 + 1/8 + 1/16 + 1/32 + 1/32.
            public double pr(int c, int n) { return Math.pow(2, -Math.min((n + c) % to + 1, to - 1)); } // adds up to exactly 1
            // This throws if the sampler ever draws from the kernel instead of using pr.
            public int sample(int c, Random rand) { throw new RuntimeException(); }
            public int nCurrentStates() { return from; }
            public int nNextStates() { return to; }
          };
          obs[t] = new ObservedEmissionKernel() {
            public int nStates() { return to; }
            // Emission weight peaks at 1 for s = to - 2 and falls as 1/(1 + distance) from there.
            public double pr(int s) { return 1.0 / (1 + Math.abs(s - to + 2)); }
          };
        }
        // Both runs use seed 11, so any difference comes only from the bound order.
        samples.add(Arrays.toString(new SandwitchSampler(trans, obs, 1e-8, secondOrder).sample(new Random(11)).getLegacyHMMHiddenStates()));
      }
    });
    assertEquals(samples.get(0), samples.get(1));
  }
}
