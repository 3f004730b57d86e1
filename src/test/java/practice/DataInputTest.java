package practice;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import nuts.io.IO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.ChildJvm;

public class DataInputTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** A and B speak alike, as do C and D, the two pairs share no sound: every posterior tree joins A with B and C with D. */
  @Test public void posteriorTreesJoinTheLanguagesThatShareTheirWords() throws Exception
  {
    File dir = tmp.getRoot();
    new File(dir, "data/processed").mkdirs();
    new File(dir, "encodings").mkdirs();
    Files.copy(new File("encodings/IPAFeatures").toPath(), new File(dir, "encodings/IPAFeatures").toPath());
    IO.writeToDisk(new File(dir, "data/processed/All.cog"), "cognate A B C D E\n"
        + "g1(1) pata pata kubu kubu ?\ng2(2) mina mina sodo sodo ?\ng3(3) tela tela gufu gufu ?\n");
    IO.writeToDisk(new File(dir, "data/processed/languageList"), "A\nB\nC\nD\n");
    String out = ChildJvm.out(dir, "", DataInput.class.getName(), "-numIter", "1", "-N", "1", "-seed", "1");

    int samples = 0;
    for (String line : out.split("\n"))
      if (line.contains(": w=")) {
        samples++;
        assertTrue(line, line.trim().matches("\\(\\(A, B, \\d+\\), \\(C, D, \\d+\\), \\d+\\): w=.*"));
      }
    assertEquals(10, samples);
  }
}
