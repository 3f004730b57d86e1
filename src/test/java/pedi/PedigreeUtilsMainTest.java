/*
 * Runs pedi.PedigreeUtils in a child JVM through PediMainJobsTest.runJob and parses the printed
 * "Detected WF Gens" map. Each father in the written output.ped must sit one generation above his
 * child. A second run with only two generations must still print a ccs listing.
 */
package pedi;

import static org.junit.Assert.*;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nuts.io.IO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pedi.main.PediMainJobsTest;

public class PedigreeUtilsMainTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  // generations count up from the youngest: each parent is one generation above its child
  @Test public void printsTheWFGenerationsOfTheSimulatedPedigree() throws Exception
  {
    File dir = tmp.getRoot();
    String out = PediMainJobsTest.runJob(dir, "pedi.PedigreeUtils", PediMainJobsTest.SMALL);
    Matcher line = Pattern.compile("Detected WF Gens: \\{(.*)\\}").matcher(out);
    assertTrue(out, line.find());
    Map<String, Integer> gen = new HashMap<String, Integer>();
    for (String entry : line.group(1).split(", "))
      gen.put(entry.split("-1=")[0], Integer.parseInt(entry.split("=")[1]));
    assertEquals(18, gen.size());
    for (String ped : IO.f2l(new File(dir, "state/execs/0.exec/output.ped")))
    {
      String[] f = ped.split(" ");
      // Column 2 is the father and "0" marks a founder, so founders are skipped because they have
      // no parent to compare with.
      if (!f[2].equals("0"))
        assertEquals(gen.get(f[2]) - 1, (int) gen.get(f[1]));
    }
    assertTrue(out, out.contains("ccs=[["));
  }

  @Test public void aPedigreeOfTwoGenerationsIsKeptWhole() throws Exception
  {
    String out = PediMainJobsTest.runJob(tmp.getRoot(), "pedi.PedigreeUtils", "-wf.halfPopSize", "3", "-wf.nGenerations", "2", "-pedsim.nMarkers", "3");
    assertTrue(out, out.contains("ccs=[["));
  }
}
