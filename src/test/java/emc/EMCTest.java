package emc;

import static org.junit.Assert.*;

import fig.basic.Pair;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import monaco.process.ProcessSchedule;
import monaco.process.ProcessScheduleContext;

import org.junit.Test;

import pty.smc.ParticleFilter;
import pty.smc.ParticleKernel;

import testutil.Capture;

public class EMCTest
{
  @Test public void coalescentSimulationPrintsOneRowPerGeneration() throws Exception
  {
    String out = Capture.out(() -> CoalescentSimulation.main(new String[] {"-K", "8", "-M", "2", "-Km", "4", "-R", "5",
        "-seed1", "1", "-seed2", "2", "-numSamples", "1", "-allocation", "Random", "-numSimulations", "2"}));
    String table = out.substring(out.indexOf("generation avg stdev samples\n"));
    String[] lines = table.split("\n");
    for (int r = 0; r < 5; r++)
      assertTrue(lines[r + 1].startsWith(r + " "));
    assertTrue(out.contains("avg # of maps applied by SMC=40\n"));
    assertTrue(out.contains("the ratio of # of maps applied (EMC/SMC)="));
  }

  @Test public void speedupExperimentsWritesItsTable() throws Exception
  {
    File dir = Files.createTempDirectory("speedup").toFile();
    Capture.out(() -> SpeedupExperiments.main(new String[] {"-numTaxa", "4", "-numSites", "10", "-iter", "2", "-Km", "3",
        "-seed1", "1", "-seed2", "2", "-outputpath", dir.getPath()}));
    List<String> lines = Files.readAllLines(new File(dir, "null_" + SpeedupExperiments.class.getName() + ".txt").toPath());
    assertEquals("M K Speedup Allocation", lines.get(0));
    assertEquals(9, lines.size());
    for (String line : lines.subList(1, lines.size())) {
      String[] parts = line.split(" ");
      int M = Integer.parseInt(parts[0]);
      assertEquals(3 * M, Integer.parseInt(parts[1]));
      double speedup = Double.parseDouble(parts[2]);
      assertTrue(speedup > 0 && speedup <= M);
    }
  }

  /** The state is the string of draws; the first draw is 1 with posterior 3/4. */
  @Test public void everySchemeKeepsKParticlesResampledByWeight() throws Exception
  {
    final int R = 3, K = 800, M = 4;
    ParticleKernel<String> kernel = new ParticleKernel<String>() {
      public Pair<String, Double> next(Random rand, String current) {
        String s = current + rand.nextInt(2);
        return Pair.makePair(s, s.equals("1") ? Math.log(3) : 0.0);
      }
      public int nIterationsLeft(String state) { return R - state.length(); }
      public String getInitial() { return ""; }
    };
    final List<String> last = Collections.synchronizedList(new ArrayList<String>());
    ParticleFilter.ParticleProcessor<String> processor = new ParticleFilter.ParticleProcessor<String>() {
      public void process(String state, double weight) { last.add(state); }
    };
    ProcessSchedule schedule = new ProcessSchedule() {
      public void monitor(ProcessScheduleContext context) { }
      public boolean shouldProcess(ProcessScheduleContext context) { return context.getGeneration() == R - 1; }
    };
    for (SimulateEMC.Allocation scheme : SimulateEMC.Allocation.values()) {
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
      for (String s : last)
        if (s.charAt(0) == '1') ones++;
      assertEquals(scheme.toString(), 0.75, ones / (double) K, 0.06);
    }
  }
}
