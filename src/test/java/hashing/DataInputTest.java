/*
 * Runs DataInput on a fixed six-sentence training file and on small test files. It then parses the
 * printed number of training data, the perplexity and the sampled sentence.
 */
package hashing;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.Capture;

public class DataInputTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** One word is sampled per test position, END included: 6 + 1 and 5 + 1 positions; a test set written
   *  twice has the same per-token perplexity. */
  @Test public void trainsOnTheCorpusAndScoresEveryTestPositionIncludingTheEnd() throws Exception
  {
    String testText = "the cat sat on the rug\na dog saw the cat\n";
    String out = run(testText);
    // The six training sentences hold 34 words; adding one END per sentence gives 40.
    assertTrue(out, out.contains("Number of training data: 40\n"));
    double p = perplexity(out);
    // A perplexity between 1 and 10 fits a vocabulary of 11 words plus END.
    assertTrue(out, p > 1 && p < 10);
    String sentences = out.substring(out.indexOf("Sentence: \n") + 11).trim();
    assertEquals(13, sentences.split("\\s+").length);
    assertEquals(p, perplexity(run(testText + testText)), 1e-6);
  }

  private String run(String testText) throws Exception
  {
    File train = tmp.newFile(), test = tmp.newFile();
    Files.write(train.toPath(), ("the cat sat on the mat\nthe dog sat on the rug\na cat ran to the mat\n"
        + "a dog ran to the rug\nthe cat saw the dog\nthe dog saw the cat\n").getBytes());
    Files.write(test.toPath(), testText.getBytes());
    return Capture.out(() -> DataInput.main(new String[] {
        "-trainingFile", train.getPath(), "-testFile", test.getPath(), "-n", "2" }));
  }

  private static double perplexity(String out)
  {
    // 12 is the length of "Perplexity: ", and the value runs to the end of that line.
    int start = out.indexOf("Perplexity: ") + 12;
    return Double.parseDouble(out.substring(start, out.indexOf("\n", start)));
  }
}
