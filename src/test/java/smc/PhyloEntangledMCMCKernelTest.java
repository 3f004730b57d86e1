/*
 * Runs the MCMC-kernel entangled program on one machine with 10 particles and five taxa, then
 * checks the monitor count it prints. It also checks, in the communication folder, for a done
 * marker for each generation t = 0..3 and reads the serialized processor of generation 3, whose
 * mean-distance map must hold 10 keys.
 */
package smc;

import static org.junit.Assert.*;

import ev.poi.processors.TreeDistancesProcessor;

import fig.basic.IOUtils;

import java.io.File;
import java.io.ObjectInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.Capture;

public class PhyloEntangledMCMCKernelTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test public void processorsAreWrittenEachGenerationAndHoldTheLastOnesTrees() throws Exception
  {
    // The folder must be set before main runs, since the program writes its files under this
    // static path.
    WeightCommunication.commDirPath = tmp.newFolder().getPath();
    String out = Capture.out(() -> PhyloEntangledMCMCKernel.main(new String[] {"-N", "10", "-numMachines", "1", "-machineId", "0",
        "-allocationStyle", "RANDOM", "-rand1", "1", "-rand2", "2", "-data.nTax", "5", "-data.nSites", "20", "-process.burnIn", "0"}));
    assertTrue(out.contains("numMonitorCalled=4"));
    for (int t = 0; t < 4; t++) {
      assertTrue(new File(WeightCommunication.commDirPath, "processor.0." + t + ".done.file").exists());
    }
    // try-with-resources closes the object stream even if the read or the cast fails.
    try (ObjectInputStream in = IOUtils.openBinIn(new File(WeightCommunication.commDirPath, "processor.0.3.file"))) {
      assertEquals(10, ((TreeDistancesProcessor) in.readObject()).getMeanDistances().keySet().size());
    }
  }
}
