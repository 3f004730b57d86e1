/*
 * Runs TestRealData's main on a five-sequence FASTA alignment and a Newick tree written to a
 * temporary directory, capturing everything it prints. Regexes then pull out the log normalizers
 * printed by the two E-step methods. The test checks that each method printed 100 values, that the
 * two agree at every iteration, that the values never fall by more than rounding, and that they
 * rise overall.
 */
package conifer.ml.tests;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nuts.io.IO;

import org.junit.Test;

import testutil.Capture;

public class TestRealDataTest
{
  /** 100 EM iterations on 5 DNA sequences: both E-steps give the same log Z, which never goes down */
  @Test public void emOnFiveTaxa() throws Exception
  {
    File dir = Files.createTempDirectory("realdata").toFile();
    IO.writeToDisk(new File(dir, "a.fasta"), ">A\nACGTACGTTAGCATCGATCGGATCCATG\n>B\nACGTACGATAGCATCGTTCGGATCCATG\n"
        + ">C\nACGAACGTTAGCTTCGATCGGTTCCATG\n>D\nTCGAACGTTAGGTTCGATCGCTTCCAAG\n>E\nTCGAACGTAAGGTTCGAACGCTTCGAAG\n");
    IO.writeToDisk(new File(dir, "t.nwk"), "((A:0.1,B:0.1):0.05,(C:0.1,(D:0.08,E:0.12):0.04):0.06);");
    String out = Capture.out(() -> TestRealData.main(new String[] {"-alignmentFile", dir + "/a.fasta",
        "-treeFile", dir + "/t.nwk"}));
    // Each pattern captures the token after its label, and numbers keeps print order, so index i
    // pairs the two methods' values for the same iteration.
    List<Double> oldZ = numbers(out, "old method logz = (\\S+)"), newZ = numbers(out, "new method: (\\S+)");
    assertEquals(100, oldZ.size());
    assertEquals(100, newZ.size());
    for (int i = 0; i < 100; i++) {
      assertEquals(oldZ.get(i), newZ.get(i), 1e-8);
      // The 1e-6 slack lets floating-point noise pass while still catching a real drop; the whole
      // list is printed on failure.
      if (i > 0) assertTrue(oldZ.toString(), oldZ.get(i) >= oldZ.get(i - 1) - 1e-6);
    }
    // Beyond never falling, EM must gain more than one log unit from the first iteration to the
    // hundredth.
    assertTrue(oldZ.toString(), oldZ.get(99) > oldZ.get(0) + 1);
  }

  /**
   * Collects group 1 of each successive match, in order; it returns an empty list when nothing
   * matches, and a token that is not a number throws NumberFormatException and fails the test.
   */
  private static List<Double> numbers(String out, String regex)
  {
    List<Double> result = new ArrayList<Double>();
    Matcher m = Pattern.compile(regex).matcher(out);
    while (m.find()) result.add(Double.parseDouble(m.group(1)));
    return result;
  }
}
