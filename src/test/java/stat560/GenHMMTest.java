/*
 * Runs GenHMM with no arguments and checks its stdout and a PDF that it writes to obs.pdf in the
 * working directory, which is deleted in a finally block. The output must open with the stationary
 * distribution and then give 'x' and 'N' assignments for 200 samples. The samples must switch
 * sides of 3.5 more than 150 times.
 */
package stat560;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import testutil.Capture;

public class GenHMMTest
{
  @Test public void printsTheStationaryDistributionAnAlternatingSampleAndItsHistogram() throws Exception
  {
    File pdf = new File("obs.pdf");
    String[] lines;
    try
    {
      lines = Capture.out(() -> GenHMM.main(new String[0])).split("\n");
      // ISO-8859-1 maps each byte to one character, so the first four bytes read as the "%PDF"
      // signature.
      assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").substring(0, 4));
    }
    finally { pdf.delete(); }
    assertEquals("[0.5, 0.5]", lines[0]);
    assertEquals("'x' <-", lines[1]);
    assertEquals("'N' <-", lines[3]);
    assertEquals("200", lines[4]);
    // Drops the first two characters and the last one of the vector line, then splits the values
    // on ", ".
    String[] x = lines[2].substring(2, lines[2].length() - 1).split(", ");
    assertEquals(200, x.length);
    // the hidden state switches with probability 0.9, and the states emit around 0 and around 7
    int switches = 0;
    for (int i = 1; i < x.length; i++)
      if (Double.parseDouble(x[i]) > 3.5 != Double.parseDouble(x[i - 1]) > 3.5) switches++;
    assertTrue("" + switches, switches > 150);
  }
}
