/*
 * Checks that FindIndex prints the zero-based index of each header column with the given name,
 * here 1 and 3; the all-"b" second row adds nothing, so only the header is matched.
 */
package scratch;

import static org.junit.Assert.*;

import java.io.File;

import nuts.io.IO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.Capture;

public class FindIndexTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test public void printsEveryHeaderIndexOfTheName() throws Exception
  {
    File csv = tmp.newFile("h.csv");
    IO.writeToDisk(csv, "a,b,c,b\nb,b,b,b\n");
    String out = Capture.out(() -> FindIndex.main(new String[] {"-name", "b", "-aFile", csv.getPath()}));
    assertEquals("Index:1\nIndex:3\n", out);
  }
}
