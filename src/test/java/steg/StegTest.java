/*
 * Steg reads "3.0.2" from stdin and prints chosen sentences of the text file, and Unsteg, given
 * that output on stdin with the same file, must print "3.0.2" back.
 */
package steg;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.Capture;

public class StegTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test public void sentencesPickedByStegAreTurnedBackIntoTheirIndicesByUnsteg() throws Exception
  {
    File text = tmp.newFile("story.txt");
    Files.write(text.toPath(), "The cat sat on the mat. It was a sunny day.\nA dog barked at a bird. Then they went home. The end.\n".getBytes());
    String[] args = {text.getPath()};
    String hidden = Capture.out("3.0.2\n", () -> Steg.main(args));
    // This fixes the order in which the three sentences are picked, lower-cased, each followed by
    // a space.
    assertEquals("then they went home. the cat sat on the mat. a dog barked at a bird. \n", hidden);
    assertEquals("3.0.2\n", Capture.out(hidden, () -> Unsteg.main(args)));
  }
}
