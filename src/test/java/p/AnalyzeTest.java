/*
 * Runs p.Analyze in a child JVM on a four-entry pope file and checks the per-date files it writes
 * under ./p. A dated entry becomes a death line in its month-day file, and a date with no entry
 * gets a fallback sentence.
 */
package p;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.ChildJvm;

public class AnalyzeTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private static String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath())); }

  // Analyze writes into ./p, so it runs in its own process with a temporary working directory
  @Test public void writesOneFileForEveryDayOfTheYear() throws Exception
  {
    File dir = tmp.getRoot();
    File out = new File(dir, "p");
    out.mkdir();
    Files.write(new File(dir, "popes.txt").toPath(),
        "Pius X#Aug 20#1914\nJohn XXIII#June 3#1963\nUnknown#Dec#1000\nSylvester I#Dec 31#335\n".getBytes());
    ChildJvm.out(dir, "", "p.Analyze", "popes.txt");
    // 12 * 31 = 372 files, which is 31 day slots for each of the 12 months.
    assertEquals(12 * 31, out.list().length);
    assertEquals("Pius X died on Aug 20, 1914\n", read(new File(out, "8-20")));
    assertEquals("Sylvester I died on Dec 31, 335\n", read(new File(out, "12-31")));
    assertEquals("No known pope died on this date, sorry.\n", read(new File(out, "1-31")));
  }
}
