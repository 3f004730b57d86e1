/*
 * Exercises RNAMove through its main, its testcase method and instances built directly. The tests
 * check an importance-sampling run's output file against the exact value written in it, that CTMC
 * sampling changes between calls, that energies are filled in for over a thousand neighbors of a
 * 120-base sequence, and that a subset file is parsed correctly when it lacks a final newline.
 * Several tests go through static fields such as path and subsetStrs, which persist between tests.
 */
package conifer.rna;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import testutil.Capture;

public class RNAMoveTest
{
  @Test public void importanceSamplingAgreesWithTheMatrixExponentialInTheOutputFile() throws Exception
  {
    // The expected name combines the -name argument, the sequence length 7, the rep and the time;
    // finally deletes the file even when an assertion fails.
    File file = new File("output_RNAMoveTest_len7_rep1_t1.0.txt");
    try {
      Capture.out(() -> RNAMove.main(new String[] {"-rep", "1", "-time", "1", "-seq", "GGAAACC", "-start", ".(...).", "-target", "((...))", "-name", "RNAMoveTest"}));
      List<String> lines = Files.readAllLines(file.toPath());
      assertEquals(10, lines.size());
      // The first line holds the exact value; the second holds six comma-separated estimates, and
      // the last of them must lie within 5% of the exact value.
      double exact = Double.parseDouble(lines.get(0));
      String[] estimates = lines.get(1).split(", ");
      assertEquals(6, estimates.length);
      assertEquals(exact, Double.parseDouble(estimates[5]), 0.05 * exact);
      // the variance of the particle weights settles as the particles grow, it does not grow with them
      String[] variances = lines.get(3).split(", ");
      // Columns 4 and 5 of the fourth line must agree within 20% of column 4.
      assertEquals(Double.parseDouble(variances[4]), Double.parseDouble(variances[5]), 0.2 * Double.parseDouble(variances[4]));
    } finally {
      file.delete();
    }
  }

  @Test public void ctmcSamplingDrawsNewTrajectoriesOnEachCall()
  {
    RNAMove.CTMC_sampling fs = new RNAMove.CTMC_sampling();
    fs.samples = 200;
    char[] seq = "GGAAACC".toCharArray();
    double first = fs.getSamples(seq, ".(...).".toCharArray(), "((...))".toCharArray(), 1);
    // A delta of 0 means any difference at all passes, so two calls that return the same value
    // fail the test.
    assertNotEquals(first, fs.getSamples(seq, ".(...).".toCharArray(), "((...))".toCharArray(), 1), 0);
  }

  @Test public void testcasePrintsItsStartStructure() throws Exception
  {
    assertTrue(Capture.out(() -> RNAMove.testcase(new String[0])).startsWith("Structure: ..(....).\n"));
  }

  @Test(timeout = 20000) public void energiesOfManyNeighborsOfALongSequenceAreAllRead()
  {
    char[] seq = "GC".repeat(60).toCharArray();
    RNAMove m = new RNAMove(seq, null);
    m.structure = ".".repeat(120).toCharArray();
    // path is static; the finally block restores it so later tests do not read from stubs/.
    RNAMove.path = "stubs/";
    try {
      m.enumerateNeighbors(seq);
      m.getEnergies();
    } finally {
      RNAMove.path = "";
    }
    assertTrue(m.neighbors.size() > 1000);
    for (RNAMove.Neighbor n : m.neighbors)
      assertEquals(-3.0, n.energy, 0);
  }

  @Test public void aSubsetFileWithoutAFinalNewlineKeepsItsLastMatrixRow() throws Exception
  {
    File file = File.createTempFile("subset", ".txt");
    try {
      // The content is two structure lines with energies, then a 2×2 matrix whose last row "1 0"
      // has no newline; subsetPairs[1][0] == 1 only if that row is parsed.
      Files.write(file.toPath(), "....... 0.0\n(.....) -3.0\n0 1\n1 0".getBytes());
      RNAMove.makeStateSpace("GGAAACC".toCharArray(), file.getPath());
      assertEquals(2, RNAMove.subsetStrs.size());
      assertEquals(1, RNAMove.subsetPairs[1][0]);
    } finally {
      file.delete();
    }
  }
}
