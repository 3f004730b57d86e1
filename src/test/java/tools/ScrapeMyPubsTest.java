/*
 * Calls the non-public static process method by reflection on one HTML list entry, then reads the
 * static entries list. The last row must be that entry as a CSV line: authors, title, venue, year
 * and quoted place, then the paper, slides and appendix addresses.
 */
package tools;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;

public class ScrapeMyPubsTest
{
  // main reads the hard-coded /Users/someuser/temp/pubs2; its entries go through process one by one
  @Test public void turnsAnEntryIntoACsvRow() throws Exception
  {
    // setAccessible lets the test call the method and read the field whatever their access.
    Method process = ScrapeMyPubs.class.getDeclaredMethod("process", String.class);
    process.setAccessible(true);
    Field entries = ScrapeMyPubs.class.getDeclaredField("entries");
    entries.setAccessible(true);
    // The null receiver works because process is static.
    process.invoke(null, "<li>A. Author and B. Writer (2011) A first paper on things. \n"
        + "<em>Proceedings of a Conference</em> Somewhere, Country. <br/> \n"
        + "[<a href=\"http://example.org/p1.pdf\">.paper</a>] [<a href=\"http://example.org/s1.pdf\">.slides</a>] "
        + "[<a href=\"http://example.org/a1.pdf\">.appendix</a>] ");
    List<?> rows = (List<?>) entries.get(null);
    // The place is quoted because it contains a comma.
    assertEquals("A. Author and B. Writer ,A first paper on things,Proceedings of a Conference,2011,\"Somewhere, Country\","
        + "http://example.org/p1.pdf,http://example.org/s1.pdf,http://example.org/a1.pdf,", rows.get(rows.size() - 1));
  }
}
