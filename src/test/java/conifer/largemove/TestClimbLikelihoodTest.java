/*
 * Runs TestClimbLikelihood end to end on generated data and checks its printed output and the
 * ll.csv and metrics.csv files it writes into the execution directory.
 */
package conifer.largemove;

import static org.junit.Assert.*;

import fig.exec.Execution;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nuts.io.IO;

import org.junit.Test;

import testutil.Capture;

public class TestClimbLikelihoodTest
{
  /** Regraft SMC over 6 simulated taxa (twice), then two MCMC iterations from the first one's best tree; the random tree is not the simulated one */
  @Test public void regraftSMCThenMCMCOnGeneratedData() throws Exception
  {
    String out = Capture.out(() -> TestClimbLikelihood.main(new String[] {"-generate", "true", "-synth.tree.nTaxa", "6",
        "-synth.evol.nSites", "30", "-pf2.N", "3", "-nPhaseTwoIterations", "2"}));
    assertTrue(out, out.contains("true tree log ll: -"));
    assertFalse(out, out.contains("random tree metrics: {RF=0.0"));
    // Splitting on a marker gives one more piece than there are occurrences, so these lines count
    // two logZ lines and two separators.
    assertEquals(out, 2, out.split("logZ = ").length - 1);
    assertEquals(out, 2, out.split("----").length - 1);
    List<Map<String, String>> last = new ArrayList<Map<String, String>>();
    for (Map<String, String> row : IO.iCSVMap(new File(Execution.getFile("ll.csv"))))
      if (row.get("iteration").equals("2")) last.add(row);
    assertEquals(6, last.size());
    for (Map<String, String> row : last)
      assertTrue(row.toString(), Double.parseDouble(row.get("ll")) < 0);
    int rf = 0;
    for (Map<String, String> row : IO.iCSVMap(new File(Execution.getFile("metrics.csv"))))
      if (row.get("metric").equals("RF")) {
        // An unrooted tree of 6 taxa has 3 nontrivial splits, so an RF distance counting both
        // trees' splits is at most 2·3 = 6.
        assertTrue(row.toString(), Double.parseDouble(row.get("value")) <= 6);
        rf++;
      }
    assertTrue(rf >= 3);
  }
}
