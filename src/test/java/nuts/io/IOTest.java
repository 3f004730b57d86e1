/*
 * Round-trips CSV through the IO and CSV helpers. A header, a blank line and a row whose cell
 * holds a comma, quotes and a line break are written, then read back as lists of cells and as maps
 * keyed by header.
 */
package nuts.io;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IOTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test public void csvCellsWithCommasQuotesAndLineBreaksReadBackUnchanged() throws Exception
  {
    File f = tmp.newFile("t.csv");
    IO.writeToDisk(f, CSV.header("id", "note") + "\n\n" + CSV.body(7, "said \"hi\", then\nleft") + "\n");
    List<List<String>> rows = new ArrayList<>();
    for (List<String> row : IO.iCSV(f)) rows.add(row);
    // The blank line produces no row, and quoting keeps the embedded line break inside a single
    // cell.
    assertEquals(Arrays.asList(Arrays.asList("id", "note"), Arrays.asList("7", "said \"hi\", then\nleft")), rows);
    Map<String, String> first = IO.iCSVMap(f).iterator().next();
    assertEquals("said \"hi\", then\nleft", first.get("note"));
  }
}
