/*
 * Writes a language table and a small dump to temporary files and runs Scrape, which prints "---"
 * and then a tab-separated count for each language. An IPA line counts for the latest level-two
 * heading when that heading's language is in the table. Level-three headings leave the language as
 * it is, and listed languages with no IPA lines are not printed.
 */
package wikt;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.Capture;

public class ScrapeTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test public void countsIpaLinesUnderEachListedLanguage() throws Exception
  {
    File langs = tmp.newFile("langs.txt");
    Files.write(langs.toPath(), "# code\tname\nen\tEnglish\nfr\tFrench\nde\tGerman\n".getBytes());
    File dump = tmp.newFile("dump.xml");
    Files.write(dump.toPath(), ("<page>\n<title>chat</title>\n==English==\n===Pronunciation===\n* {{IPA|/tʃæt/}}\n"
        + "==French==\n* {{IPA|/ʃa/|lang=fr}}\n</page>\n<page>\n<title>dog</title>\n* {{IPA|/x/}}\n==English==\n"
        + "* {{IPA|/dɒɡ/}}\n</page>\n").getBytes("UTF-8"));
    String out = Capture.out(() -> Scrape.main(new String[] {langs.getPath(), dump.getPath()}));
    assertTrue(out.startsWith("---\n"));
    // English counts once per page: the dog page's IPA line before any heading is not counted, and
    // French stays at 1, so a heading does not carry over to the next page.
    assertTrue(out.contains("English\t2.0\n"));
    assertTrue(out.contains("French\t1.0\n"));
    assertFalse(out.contains("German"));
  }

  @Test public void ipaUnderAnUnlistedLanguageCountsForNone() throws Exception
  {
    File langs = tmp.newFile("langs.txt");
    Files.write(langs.toPath(), "en\tEnglish\n".getBytes());
    File dump = tmp.newFile("dump.xml");
    Files.write(dump.toPath(), "<title>chat</title>\n==English==\n* {{IPA|/tʃæt/}}\n==Welsh==\n===Pronunciation===\n* {{IPA|/xat/}}\n".getBytes("UTF-8"));
    // The Welsh line counts for no language, so the output is exactly the header and one English
    // line.
    assertEquals("---\nEnglish\t1.0\n", Capture.out(() -> Scrape.main(new String[] {langs.getPath(), dump.getPath()})));
  }
}
