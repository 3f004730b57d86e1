/*
 * Runs PrintHandler.main, which reads testCases/xmlIn relative to the working directory and writes
 * testCases/temp/xmlOut. The check is that the XML declaration is dropped, the entity stays
 * escaped and the empty element is written as a start tag followed by an end tag.
 */
package nuts.xml;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class PrintHandlerTest
{
  @Test public void mainEchoesTheXmlOfTestCasesXmlInIntoXmlOut() throws Exception
  {
    File dir = new File("testCases");
    // The finally block deletes testCases, so a folder that already existed would be removed by
    // this test.
    assertFalse("testCases must not exist before the test", dir.exists());
    try
    {
      new File(dir, "temp").mkdirs();
      Files.writeString(new File(dir, "xmlIn").toPath(), "<?xml version=\"1.0\"?>\n<a x=\"1\"><b>hi &amp; yo</b><c/></a>\n");
      PrintHandler.main(new String[0]);
      assertEquals("<a x=\"1\"><b>hi &amp; yo</b><c></c></a>", Files.readString(new File(dir, "temp/xmlOut").toPath()));
    }
    finally
    {
      // Files are deleted before their folders because File.delete removes only empty directories;
      // "" stands for testCases itself.
      for (String f : new String[] { "temp/xmlOut", "temp", "xmlIn", "" }) new File(dir, f).delete();
    }
  }
}
