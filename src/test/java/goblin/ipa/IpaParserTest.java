/*
 * Checks ViewUnkChars, which counts the characters of a comma-separated word file that are missing
 * from the IPA feature table. Also checks that IpaParser reads encodings/IPAFeatures and rejects
 * malformed tables with a ParseException.
 */
package goblin.ipa;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import testutil.Capture;

public class IpaParserTest
{
  @Test public void viewUnkCharsCountsSymbolsMissingFromTheFeatureTable() throws Exception
  {
    File csv = File.createTempFile("words", ".csv");
    // Across the rows, € is unknown twice and ʘ once; the two-field line adds nothing.
    Files.writeString(csv.toPath(), "g1,kat,x,tʃaʔ,more\nshort,line\ng2,ab€,y,ʘq€\n");
    String out = Capture.out(() -> ViewUnkChars.main(new String[] {csv.getPath()}));
    assertEquals(2, out.trim().split("\n").length);
    assertTrue(out.contains("€\t2.0"));
    assertTrue(out.contains("ʘ\t1.0"));
  }

  @Test public void featureTableHasOneLinePerSymbolAndBadLinesAreRejected() throws Exception
  {
    IpaParser parser = new IpaParser(new File("encodings/IPAFeatures"));
    parser.parse();
    // The shipped table defines 95 symbols, ŋ among them.
    assertEquals(95, parser.db.characters().size());
    assertTrue(parser.db.characters().contains('ŋ'));
    // The malformed tables are a two-character symbol, a symbol with no features, and one symbol
    // listed twice.
    for (String bad : new String[] {"p bilabial\nab voiced\n", "p\n", "p bilabial\np velar\n"})
    {
      File table = File.createTempFile("ipa", ".txt");
      Files.writeString(table.toPath(), bad);
      try { new IpaParser(table).parse(); fail(bad); } catch (ParseException e) { }
    }
  }
}
