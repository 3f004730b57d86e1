/*
 * Checks the SMC programs' printed output line by line, then runs SMC.runSMC on two tiny models.
 * In the first, a binary first draw weighted 1:3 is copied forward, so every later generation
 * should hold ones at a share of 3/4. In the second, each sample is the first uniform of its seed,
 * and the parent index must not follow from that sample.
 */
package smc;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Random;

import org.junit.Test;

import testutil.Capture;

public class SMCTest
{
  @Test public void testSMCPrintsAnEstimatePerTimeStep() throws Exception
  {
    String out = Capture.out(() -> TestSMC.main(new String[] {"-varOne", "5", "-varV", "10", "-varW", "1", "-N", "200", "-T", "30"}));
    String[] lines = out.split("\n");
    int n = 0;
    for (String line : lines)
      if (line.startsWith("Estimate=")) {
        // Splits on '=' or a space, so "Estimate=a b=c" gives Estimate, a, b, c, and parts 1 and 3
        // are the two numbers.
        String[] parts = line.split("[= ]");
        assertTrue(Double.isFinite(Double.parseDouble(parts[1])));
        assertTrue(Double.isFinite(Double.parseDouble(parts[3])));
        n++;
      }
    // One estimate per time step, with T = 30.
    assertEquals(30, n);
  }

  @Test public void testSMC2EstimatesTheChainMeansAndTracesLineagesBack() throws Exception
  {
    // data/question1B.gmf: a chain of 6 variables
    String out = Capture.out(() -> TestSMC2.main(new String[0]));
    int n = 0, previous = Integer.MAX_VALUE;
    for (String line : out.split("\n")) {
      if (line.startsWith("est=")) {
        String[] parts = line.split("[= ]");
        assertEquals(Double.parseDouble(parts[3]), Double.parseDouble(parts[1]), 0.3);
        n++;
      }
      if (line.startsWith("# of survivors")) {
        // Survivor counts may only fall from one line to the next; generation 5 has all 1000, and
        // the last line seen must be below 1000.
        int survivors = Integer.parseInt(line.substring(line.indexOf('=') + 1));
        assertTrue(survivors <= previous);
        previous = survivors;
      }
    }
    assertEquals(6, n);
    assertTrue(out.contains("# of survivors at generation 5=1000\n"));
    assertTrue(previous < 1000);
  }

  @Test public void resampledParticlesCarryOnlyTheirOwnWeight()
  {
    // x0 is 0 or 1 with weights 1 and 3, later steps copy it with weight 1: P(x = 1) = 0.75 at every t
    Model<Integer> model = new Model<Integer>() {
      public Integer generateSample(long seed, int t, List<Integer> xprev) {
        // At t = 0 a coin from the seed; after that the value at t - 1 is copied unchanged.
        return t == 0 ? new Random(seed).nextInt(2) : xprev.get(t - 1);
      }
      public double evaluateWeight(int t, List<Integer> xprev, Integer x) {
        return t == 0 && x == 1 ? 3.0 : 1.0;
      }
    };
    int N = 2000;
    SMC<Integer> smc = SMC.runSMC(3, N, model);
    for (int t = 1; t < 3; t++) {
      double sum = 0;
      for (int n = 0; n < N; n++)
        sum += smc.getParticle(t, n).sample;
      // The mean of 0/1 samples is the share of ones, and 3 * 1/2 / (3 * 1/2 + 1/2) = 0.75.
      assertEquals(0.75, sum / N, 0.06);
    }
  }

  @Test public void ancestorsAreDrawnApartFromTheSamples()
  {
    // a sample is the first uniform of its seed; all weights are equal
    Model<Double> model = new Model<Double>() {
      public Double generateSample(long seed, int t, List<Double> xprev) {
        return new Random(seed).nextDouble();
      }
      public double evaluateWeight(int t, List<Double> xprev, Double x) {
        return 1.0;
      }
    };
    int N = 100, same = 0;
    SMC<Double> smc = SMC.runSMC(2, N, model);
    for (int n = 0; n < N; n++) {
      SMC.Particle<Double> p = smc.getParticle(1, n);
      // (int) (sample * N) is the index this uniform would pick among N parents; ancestors drawn
      // independently match about 1 time in 100, so fewer than 10 matches are required.
      if (p.parent.id == (int) (p.sample * N)) same++;
    }
    assertTrue("ancestor index follows the sample in " + same + " of " + N, same < N / 10);
  }
}
