/*
 * Runs TestSynthData's main once for each of three inference types on small simulated data, then
 * reads the metrics.csv that Execution.getFile resolves. Every value must be non-negative, every
 * RF value must be at most 4, and each run must report four distinct method–metric pairs.
 */
package conifer.ml.tests;

import static org.junit.Assert.*;

import fig.exec.Execution;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nuts.io.IO;

import org.junit.Test;

import testutil.Capture;

public class TestSynthDataTest
{
  /** Large-move SMC, the old fast SMC and MrBayes on 5 simulated taxa each score their consensus and best tree */
  @Test public void eachInferenceTypeScoresItsReconstructions() throws Exception
  {
    for (String type : new String[] {"NEW", "OLD", "MB"}) {
      String out = Capture.out(() -> TestSynthData.main(new String[] {"-inferenceType", type, "-nTaxa", "5",
          "-nSites", "40", "-nGenerations", "1000", "-sampleFrequency", "50"}));
      Set<String> seen = new HashSet<String>();
      for (Map<String, String> row : IO.iCSVMap(new File(Execution.getFile("metrics.csv")))) {
        seen.add(row.get("method") + " " + row.get("metric"));
        double value = Double.parseDouble(row.get("value"));
        // With 5 taxa, the Robinson–Foulds distance between unrooted binary trees is at most
        // 2(n−3) = 4, so a larger RF value could not be a valid distance.
        assertTrue(type + " " + row, value >= 0 && (!row.get("metric").equals("RF") || value <= 4));
      }
      // The set collapses repeated method–metric pairs, so this counts distinct pairs rather than
      // rows; the captured output goes into the failure message.
      assertEquals(type + " " + out, 4, seen.size());
    }
  }
}
