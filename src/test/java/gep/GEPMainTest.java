package gep;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fig.exec.Execution;
import nuts.io.IO;
import nuts.util.CollUtils;

import org.junit.Test;

import testutil.Capture;

/**
 * Runs GEPMain end to end twice, once on generated data and once on a flat file. It checks the CSV
 * tables and model file written to the execution directory.
 */
public class GEPMainTest
{
  /**
   * Reads `<table>.csv` from the current execution directory into one column-to-value map per row.
   */
  private static List<Map<String, String>> rows(String table)
  {
    List<Map<String, String>> result = CollUtils.list();
    for (Map<String, String> row : IO.iCSVMap(new File(Execution.getFile(table + ".csv")))) result.add(row);
    return result;
  }

  @Test public void generatedDataIsReconstructedAtTheHeldOutTimes() throws Exception
  {
    // Small sizes and few iterations keep the run short.
    String out = Capture.out(() -> GEPMain.main(new String[] {"-maxNSeries", "4", "-nIterations", "3", "-N", "30",
        "-heldOutFraction", "0.5", "-generateHittingTimes", "true"}));
    Matcher m = Pattern.compile("Correct reconstructions: (\\d+)/(\\d+)").matcher(out);
    assertTrue(out, m.find());
    List<Map<String, String>> rec = rows("reconstruction");
    // The denominator of the printed count must equal the number of reconstruction rows.
    assertEquals(Integer.parseInt(m.group(2)), rec.size());
    assertTrue(rec.size() > 0);
    for (Map<String, String> row : rec)
      assertTrue(row.toString(), row.get("Reconstructed").matches("obs[0-3]") && row.get("HeldOut").matches("obs[0-3]"));
    // One accept-rate row per iteration, with three iterations.
    assertEquals(3, rows("acceptRate").size());
    for (Map<String, String> row : rows("hittingTime"))
      assertTrue(row.toString(), row.get("FinalState").equals("3") || Double.parseDouble(row.get("Time")) >= 5000);
    assertTrue(IO.f2s(new File(Execution.getFile("model"))).startsWith("transitionRates"));
  }

  @Test public void flatFileQueriesHoldTheValuesOfTheFile() throws Exception
  {
    File f = Files.createTempFile("flat", ".txt").toFile();
    f.deleteOnExit();
    // Each series is a line of times followed by a line of symbols, with a blank line between
    // series. Series 0 is sampled at steps of 1 and series 1 at steps of 2.
    IO.writeToDisk(f, "# series 0\n0 1 2 3 4 5\na a b b c c\n\n0 2 4 6 8\nc c c a a\n");
    String[][] values = {{"a", "a", "b", "b", "c", "c"}, {"c", "c", "c", "a", "a"}};
    Capture.out(() -> GEPMain.main(new String[] {"-data", "flat", "-flatDataFile", f.getPath(), "-nIterations", "3",
        "-N", "30", "-heldOutFraction", "0.7"}));
    List<Map<String, String>> rec = rows("reconstruction");
    assertTrue(rec.size() > 0);
    for (Map<String, String> row : rec) {
      int s = Integer.parseInt(row.get("Series"));
      // Time over the series' step gives the symbol index. For example, series 1 at time 6 gives
      // index 3, whose symbol is "a".
      int i = (int) (Double.parseDouble(row.get("Time")) / (s == 0 ? 1 : 2));
      assertEquals(row.toString(), values[s][i], row.get("HeldOut"));
      assertTrue(row.toString(), row.get("Reconstructed").matches("[abc]"));
    }
  }
}
