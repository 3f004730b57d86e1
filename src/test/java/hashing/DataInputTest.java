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

  /** One word is sampled per test position, END included: 6 + 1 and 5 + 1 positions. */
  @Test public void trainsOnTheCorpusAndScoresEveryTestPositionIncludingTheEnd() throws Exception
  {
    File train = tmp.newFile("train"), test = tmp.newFile("test");
    Files.write(train.toPath(), ("the cat sat on the mat\nthe dog sat on the rug\na cat ran to the mat\n"
        + "a dog ran to the rug\nthe cat saw the dog\nthe dog saw the cat\n").getBytes());
    Files.write(test.toPath(), "the cat sat on the rug\na dog saw the cat\n".getBytes());
    String out = Capture.out(() -> DataInput.main(new String[] {
        "-trainingFile", train.getPath(), "-testFile", test.getPath(), "-n", "2" }));
    assertTrue(out, out.contains("Number of training data: 40\n"));
    String perplexity = out.substring(out.indexOf("Perplexity: ") + 12, out.indexOf("\n", out.indexOf("Perplexity: ")));
    double p = Double.parseDouble(perplexity);
    assertTrue(perplexity, p > 1 && p < 10);
    String sentences = out.substring(out.indexOf("Sentence: \n") + 11).trim();
    assertEquals(13, sentences.split("\\s+").length);
  }
}
