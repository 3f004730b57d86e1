/*
 * Feeds OneGram a CSV with a quoted title containing a comma and a blank line, then checks the
 * printed rows and the word counts. The counts are lower-cased with punctuation dropped, so
 * "The"/"the" count as 2 and "cat!" counts as cat.
 */
package dorranex;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.Capture;

public class OneGramTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test public void countsLowerCasedWordsOfTheTitleColumn() throws Exception
  {
    File csv = tmp.newFile("titles.csv");
    Files.write(csv.toPath(), "id,title\n1,\"The Cat, the Dog\"\n\n2,A cat!\n".getBytes());
    String out = Capture.out(() -> OneGram.main(new String[] {csv.getPath()}));
    assertTrue(out.startsWith("processing 1\n{id=1, title=The Cat, the Dog}\n{id=2, title=A cat!}\n"));
    assertTrue(out.endsWith("the\t2.0\ncat\t2.0\ndog\t1.0\na\t1.0\n"));
  }
}
