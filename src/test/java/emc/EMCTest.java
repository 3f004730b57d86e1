/*
 * Tests entangled Monte Carlo in three ways: CoalescentSimulation's replay table, the speedup file
 * written by SpeedupExperiments, and SimulateEMC driven directly with a toy kernel under every
 * allocation scheme. The EntangledStatistics singleton keeps counts across runs in the same JVM,
 * so each run that reads it resets it first.
 */
package emc;

import static org.junit.Assert.*;

import fig.basic.Pair;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import monaco.process.ProcessSchedule;
import monaco.process.ProcessScheduleContext;

import org.junit.Test;

import pty.smc.ParticleFilter;
import pty.smc.ParticleKernel;

import testutil.Capture;

public class EMCTest
{
  /** Particles that change node are rebuilt by replaying at most their generation's maps; it runs until each generation has its samples. */
  @Test(timeout = 15000) public void coalescentSimulationRecordsTheReplaysOfEveryGeneration() throws Exception
  {
    EntangledStatistics.getEntangledStatistics().reset();
    String out = Capture.out(() -> CoalescentSimulation.main(new String[] {"-K", "8", "-M", "2", "-Km", "4", "-R", "5",
        "-seed1", "1", "-seed2", "2", "-numSamples", "2", "-allocation", "Random"}));
    // After the header, row 1 is generation 0 and rows 2–5 are generations 1–4. For generation r,
    // the average replay count must lie in (0, r] and the samples column must reach 2.
    String table = out.substring(out.indexOf("generation avg stdev samples\n"));
    String[] lines = table.split("\n");
    assertTrue(lines[1].startsWith("0 "));
    for (int r = 1; r < 5; r++) {
      String[] row = lines[r + 1].split(" ");
      assertEquals(table, "" + r, row[0]);
      assertTrue(table, Double.parseDouble(row[1]) > 0 && Double.parseDouble(row[1]) <= r);
      assertTrue(table, Double.parseDouble(row[3]) >= 2);
    }
    assertTrue(out.contains("avg # of maps applied by SMC=40\n"));
    String ratio = "the ratio of # of maps applied (EMC/SMC)=";
    // The ratio is the text between the label and the end of its line, and it must exceed 1.
    assertTrue(out, Double.parseDouble(out.substring(out.indexOf(ratio) + ratio.length()).split("\n")[0]) > 1);
  }

  @Test public void speedupExperimentsWritesItsTable() throws Exception
  {
    EntangledStatistics.getEntangledStatistics().reset();
    File dir = Files.createTempDirectory("speedup").toFile();
    Capture.out(() -> SpeedupExperiments.main(new String[] {"-numTaxa", "4", "-numSites", "10", "-iter", "2", "-Km", "3",
        "-seed1", "1", "-seed2", "2", "-outputpath", dir.getPath()}));
    List<String> lines = Files.readAllLines(new File(dir, "null_" + SpeedupExperiments.class.getName() + ".txt").toPath());
    assertEquals("M K Speedup Allocation", lines.get(0));
    // A header plus 8 rows; with -Km 3, each row's K must be 3·M, and the speedup must lie
    // strictly between 1 and M.
    assertEquals(9, lines.size());
    Set<Double> speedups = new HashSet<Double>();
    for (String line : lines.subList(1, lines.size())) {
      String[] parts = line.split(" ");
      int M = Integer.parseInt(parts[0]);
      assertEquals(3 * M, Integer.parseInt(parts[1]));
      double speedup = Double.parseDouble(parts[2]);
      assertTrue(line, speedup > 1 && speedup < M);
      speedups.add(speedup / M);
    }
    // More than two distinct values of speedup/M means the rows do not all scale the same way with
    // M.
    assertTrue(lines.toString(), speedups.size() > 2);
  }

  /** The state is the string of draws, rebuilt whole on the node a particle moves to; the first draw is 1 with posterior 3/4. */
  @Test public void everySchemeKeepsKParticlesResampledByWeight() throws Exception
  {
    // K = 800 particles over M = 4 nodes, K/M = 200 per node, each particle taking R = 3 draws.
    // The weight is 3 when the first draw is 1 and 1 otherwise, so the posterior for a first draw
    // of 1 is 3/(3+1) = 3/4.
    final int R = 3, K = 800, M = 4;
    ParticleKernel<String> kernel = new ParticleKernel<String>() {
      public Pair<String, Double> next(Random rand, String current) {
        String s = current + rand.nextInt(2);
        return Pair.makePair(s, s.equals("1") ? Math.log(3) : 0.0);
      }
      // The kernel stops once the string holds R draws.
      public int nIterationsLeft(String state) { return R - state.length(); }
      public String getInitial() { return ""; }
    };
    // The synchronized wrapper serializes the adds coming from process.
    final List<String> last = Collections.synchronizedList(new ArrayList<String>());
    ParticleFilter.ParticleProcessor<String> processor = new ParticleFilter.ParticleProcessor<String>() {
      public void process(String state, double weight) { last.add(state); }
    };
    ProcessSchedule schedule = new ProcessSchedule() {
      public void monitor(ProcessScheduleContext context) { }
      // Only generation R−1 = 2 is processed, so last collects the final particles.
      public boolean shouldProcess(ProcessScheduleContext context) { return context.getGeneration() == R - 1; }
    };
    for (SimulateEMC.Allocation scheme : SimulateEMC.Allocation.values()) {
      // scheme is static and read by SimulateEMC, so it is set before each construction.
      SimulateEMC.scheme = scheme;
      last.clear();
      SimulateEMC<String> emc = new SimulateEMC<String>(K, M, K / M, 1, 2, kernel, processor, schedule);
      Capture.out(() -> {
        for (int r = 0; r < R; r++) {
          emc.propagate();
          emc.resampleAndAllocate();
        }
      });
      assertEquals(scheme.toString(), K, last.size());
      int ones = 0;
      for (String s : last) {
        assertEquals(scheme.toString(), R, s.length());
        if (s.charAt(0) == '1') ones++;
      }
      // 0.75 ± 0.06 allows Monte Carlo error with 800 particles.
      assertEquals(scheme.toString(), 0.75, ones / (double) K, 0.06);
    }
  }
}
