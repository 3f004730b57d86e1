/*
 * Checks that RestrictCorpus keeps only the named tab-separated columns, in file order A then C
 * although they are passed as C A, with "?" entries copied as they are.
 */
package scratch;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import testutil.Capture;

public class RestrictCorpusTest
{
  @Test public void keepsOnlyTheGivenLanguageColumns() throws Exception
  {
    File corpus = File.createTempFile("corpus", ".txt");
    Files.writeString(corpus.toPath(), "A\tB\tC\nkata\tkada\t?\npelu\t?\tpelo\n");
    String out = Capture.out(() -> RestrictCorpus.main(new String[] {"-aFile", corpus.getPath(), "-langs", "C", "A"}));
    // Trimming and then adding one newline ignores trailing whitespace.
    assertEquals("A\tC\nkata\t?\npelu\tpelo\n", out.trim() + "\n");
  }
}
