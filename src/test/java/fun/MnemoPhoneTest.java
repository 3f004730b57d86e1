package fun;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.Capture;

/**
 * Writes a six-word dictionary and checks that MnemoPhone prints only the words whose letters map
 * to the given digits on a phone keypad.
 */
public class MnemoPhoneTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test public void printsTheWordsSpelledByTheNumberOnAStandardKeypad() throws Exception
  {
    File dict = tmp.newFile("dict.txt");
    Files.write(dict.toPath(), "cab\nbad\nsuv\ntuv\nzoo\nyow\n".getBytes());
    // cab is 222 while bad is 223; suv is 788 while tuv is 888; zoo is 966 while yow is 969. Each
    // number therefore has exactly one match.
    assertEquals("cab\n", Capture.out(() -> MnemoPhone.main(new String[] {dict.getPath(), "222"})));
    assertEquals("suv\n", Capture.out(() -> MnemoPhone.main(new String[] {dict.getPath(), "788"})));
    assertEquals("zoo\n", Capture.out(() -> MnemoPhone.main(new String[] {dict.getPath(), "966"})));
  }
}
