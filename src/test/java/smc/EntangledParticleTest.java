/*
 * Runs the entangled-particle programs on one machine through their main methods and checks their
 * printed summaries. The communication directory is a static path, so each test points it at a
 * fresh temporary folder before running. The last test starts EntangledParticle.run in threads as
 * one machine or as three, all seeded alike. For every allocation style, the three machines
 * together must produce the same sorted final states as the single machine.
 */
package smc;

import static org.junit.Assert.*;

import fig.basic.Pair;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pty.smc.ParticleFilter;
import pty.smc.ParticleKernel;

import testutil.Capture;

public class EntangledParticleTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Before public void freshCommunicationDirectory() throws Exception
  {
    WeightCommunication.commDirPath = tmp.newFolder().getPath();
  }

  @Test public void testEntangledParticleEstimatesTheCoinsPosterior() throws Exception
  {
    String out = Capture.out(() -> TestEntangledParticle.main(new String[] {"-T", "3", "-N", "60", "-numMachines", "1",
        "-machineId", "0", "-rand1", "3", "-rand2", "4"}));
    // The (?s) flag lets .* cross newlines, so the whole output collapses to the token after
    // "Estimation of posterior=".
    double posterior = Double.parseDouble(out.replaceAll("(?s).*Estimation of posterior=(\\S+).*", "$1"));
    assertEquals(0.5, posterior, 0.25);
  }

  @Test public void phyloEntangledCoalescesEveryParticle() throws Exception
  {
    String out = Capture.out(() -> PhyloEntangled.main(new String[] {"-nTax", "5", "-nSites", "20", "-N", "20",
        "-numMachines", "1", "-machineId", "0", "-allocationStyle", "GREEDY", "-rand1", "1", "-rand2", "2"}));
    // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts every
    // occurrence, even one at the very end; 20 is one per particle.
    assertEquals(20, out.split("numNonTrivial=1 at t=3", -1).length - 1);
    // 80 is 20 particles times 4, one fewer than the 5 taxa.
    assertTrue(out.contains("machine=0 moves=80 "));
  }

  @Test public void phyloRealDataRunsOnAnAlignment() throws Exception
  {
    File fasta = tmp.newFile("small.fasta");
    // Four 12-character sequences, one with a gap character.
    Files.write(fasta.toPath(), (">a\nACGTACGTTAGC\n>b\nACGTACGTTAGG\n>c\nACCTAC-TTAGG\n>d\nTCCAACGATAGG\n").getBytes());
    String out = Capture.out(() -> PhyloRealData.main(new String[] {"-nTax", "4", "-datafile", fasta.getPath(), "-N", "10",
        "-numMachines", "1", "-machineId", "0", "-allocationStyle", "RANDOM", "-rand1", "1", "-rand2", "2"}));
    // 30 is 10 particles times 3, one fewer than the 4 taxa.
    assertTrue(out.contains("machine=0 moves=30 "));
  }

  /** The state is a string of draws, changed in place; the first draw is 1 with posterior 3/4. */
  private static final ParticleKernel<StringBuilder> kernel = new ParticleKernel<StringBuilder>() {
    public Pair<StringBuilder, Double> next(Random rand, StringBuilder current) {
      current.append(rand.nextInt(2));
      return Pair.makePair(current, current.length() == 1 && current.charAt(0) == '1' ? Math.log(3) : 0.0);
    }
    public int nIterationsLeft(StringBuilder state) { return 0; }
    public StringBuilder getInitial() { return new StringBuilder(); }
  };

  private static List<String> run(final int nMachines, final int[][] config, final EntangledParticle.ParticleAllocationStyle style) throws Exception
  {
    // Machine threads add states concurrently, hence the synchronized list.
    final List<String> states = Collections.synchronizedList(new ArrayList<String>());
    List<Thread> machines = new ArrayList<Thread>();
    for (int k = 0; k < nMachines; k++) {
      final int machineId = k;
      // Each machine gets its own id but the same seeds, 5 and 6, so the machines draw from
      // matching streams; the processor records each final state's text.
      machines.add(new Thread(() -> EntangledParticle.run(kernel, (ParticleFilter.ParticleProcessor<StringBuilder>) (state, weight) -> states.add(state.toString()),
          new EntangledRandom(machineId, 200, 4, new Random(5), new Random(6)), machineId, config, 200, style, null)));
    }
    // Every thread is started before any is joined, so the machines run at the same time.
    for (Thread machine : machines) machine.start();
    for (Thread machine : machines) machine.join();
    // Sorting makes the comparison blind to which machine or thread produced each state.
    Collections.sort(states);
    return states;
  }

  @Test public void machinesTogetherRunTheSameParticlesAsOne() throws Exception
  {
    List<String> one = run(1, new int[][] {{200}, {200}}, EntangledParticle.ParticleAllocationStyle.RANDOM);
    assertEquals(200, one.size());
    int ones = 0;
    for (String s : one) {
      assertEquals(4, s.length());
      if (s.charAt(0) == '1') ones++;
    }
    // The share of first draws equal to 1 must match the exact posterior 0.75 within 0.1.
    assertEquals(0.75, ones / 200.0, 0.1);
    for (EntangledParticle.ParticleAllocationStyle style : EntangledParticle.ParticleAllocationStyle.values()) {
      // Each style gets a new folder, so no files from the previous run are read.
      WeightCommunication.commDirPath = tmp.newFolder().getPath();
      // The first row splits the 200 particles as 50 + 50 + 100 over the three machines.
      assertEquals(one, run(3, new int[][] {{50, 50, 100}, {60, 60, 110}}, style));
    }
  }
}
