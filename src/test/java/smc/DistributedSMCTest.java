/*
 * Runs the distributed SMC programs through their main methods with stdout captured, turning each
 * "max=" summary line into three numbers and checking how they relate. The last test calls
 * runDistributedSMC directly with a kernel that changes its state in place, once for every
 * particle optimization style. It checks that every final particle is its own object, that the
 * share of first draws equal to 1 matches the exact posterior, and that the kernel ran more than
 * once per particle and step.
 */
package smc;

import static org.junit.Assert.*;

import fig.basic.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import pty.smc.ParticleFilter;
import pty.smc.ParticleKernel;

import testutil.Capture;

public class DistributedSMCTest
{
  /**
   * Splits on '=' or ',' plus following spaces, so "max=5, b=4, c=8" gives the parts max, 5, b, 4,
   * c, 8 and the array {5, 4, 8}.
   */
  private static List<double[]> stats(String out)
  {
    List<double[]> result = new ArrayList<double[]>();
    for (String line : out.split("\n"))
      if (line.startsWith("max=")) {
        String[] parts = line.split("[=,]\\s*");
        result.add(new double[] {Double.parseDouble(parts[1]), Double.parseDouble(parts[3]), Double.parseDouble(parts[5])});
      }
    return result;
  }

  @Test public void phyloDistributedSMCReportsTheMachinesWork() throws Exception
  {
    String out = Capture.out(() -> PhyloDistributedSMC.main(new String[] {"-nTax", "5", "-nSites", "20", "-N", "20",
        "-numMachines", "2", "-particleOptimizationStyle", "GREEDY", "-numRuns", "2"}));
    List<double[]> stats = stats(out);
    assertEquals(2, stats.size());
    for (double[] s : stats) {
      assertTrue(s[2] >= 4 * 20); // 4 merges of 20 particles, plus replays
      // The second value is the third split over the run's 2 machines, and the first is at least
      // that.
      assertEquals(s[2] / 2, s[1], 1e-9);
      assertTrue(s[0] >= s[1]);
    }
    assertTrue(out.contains("Next="));
  }

  @Test public void testDistributedSMCRunsOnTheChain() throws Exception
  {
    // data/question1B.gmf: a chain of 6 variables
    String out = Capture.out(() -> TestDistributedSMC.main(new String[] {"-particleOptimizationStyle", "RANDOM", "-N", "40",
        "-numMachines", "4", "-numRuns", "2"}));
    List<double[]> stats = stats(out);
    assertEquals(2, stats.size());
    for (double[] s : stats)
      assertTrue(s[2] >= 6 * 40);
  }

  @Test public void isingPosteriorIsAFractionOfTheParticles() throws Exception
  {
    String out = Capture.out(() -> TestEntangledParticleIsing.main(new String[] {"-numMachines", "2",
        "-particleOptimizationStyle", "GREEDY", "-N", "10", "-numIter", "4"}));
    int rows = 0;
    for (String line : out.split("\n"))
      if (line.matches("([0-9.]+ ){3}")) {
        for (String v : line.trim().split(" ")) {
          double p = Double.parseDouble(v);
          assertTrue(p >= 0 && p <= 1);
        }
        rows++;
      }
    assertEquals(3, rows);
    assertTrue(out.contains("numWhite="));
  }

  /** The state is a string of draws, changed in place; the first draw is 1 with posterior 3/4. */
  @Test public void rebuiltParticlesAreCopiesOfTheirParentsAndNeverShared()
  {
    ParticleKernel<StringBuilder> kernel = new ParticleKernel<StringBuilder>() {
      public Pair<StringBuilder, Double> next(Random rand, StringBuilder current) {
        current.append(rand.nextInt(2));
        // Both draws have prior 1/2 and a first 1 gets weight 3, so P(first = 1) = 1.5 / (1.5 +
        // 0.5) = 0.75.
        return Pair.makePair(current, current.length() == 1 && current.charAt(0) == '1' ? Math.log(3) : 0.0);
      }
      public int nIterationsLeft(StringBuilder state) { return 0; }
      public StringBuilder getInitial() { return new StringBuilder(); }
    };
    final List<String> states = new ArrayList<String>();
    ParticleFilter.ParticleProcessor<StringBuilder> processor = new ParticleFilter.ParticleProcessor<StringBuilder>() {
      public void process(StringBuilder state, double weight) { states.add(state.toString()); }
    };
    int N = 2000;
    for (DistributedSMC.ParticleOptimizationStyle style : DistributedSMC.ParticleOptimizationStyle.values()) {
      states.clear();
      DistributedSMC<StringBuilder> smc = DistributedSMC.runDistributedSMC(4, N, kernel, new int[][] {{500, 600}, {500, 600}, {1000, 1000}}, processor, style);
      // Every particle must reach the processor once per style.
      assertEquals(N, states.size());
      int ones = 0;
      for (String s : states) {
        // The state is mutated in place, so two particles sharing one builder would show strings
        // longer than 4.
        assertEquals(4, s.length());
        if (s.charAt(0) == '1') ones++;
      }
      assertEquals(0.75, ones / (double) N, 0.05);
      // More kernel calls than 4 steps times N particles are required.
      assertTrue(smc.getNexts() > 4 * N);
    }
  }
}
