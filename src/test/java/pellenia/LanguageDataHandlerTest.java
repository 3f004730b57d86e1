/*
 * Runs LanguageDataHandler in a child JVM whose working directory is a temporary folder holding a
 * small cognate table and the IPA feature encodings, then checks the aligned final-data.txt.
 * PhyloCognateInference is then run on that file, and its last printed line must be a tree naming
 * all three languages.
 */
package pellenia;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import nuts.io.IO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.ChildJvm;

public class LanguageDataHandlerTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test public void alignsEachGlossAndFeedsPhyloCognateInference() throws Exception
  {
    File dir = tmp.getRoot();
    new File(dir, "data/processed").mkdirs();
    new File(dir, "encodings").mkdirs();
    // The child resolves encodings relative to its working directory, so the project's IPAFeatures
    // file is copied in.
    Files.copy(new File("encodings/IPAFeatures").toPath(), new File(dir, "encodings/IPAFeatures").toPath());
    IO.writeToDisk(new File(dir, "data/processed/All.cog"), "cognate English German Swedish\n"
        + "hand(1) hand hant hand\nwater(2) watər vasər vatən\nmother(5) məðər mutər mur\nmother(6) ? muti ?\n");
    ChildJvm.out(dir, "", LanguageDataHandler.class.getName());

    File aligned = new File(dir, "data/processed/final-data.txt");
    List<String> lines = IO.f2l(aligned);
    assertEquals("gloss English German Swedish", lines.get(0).trim());
    // A header plus three glosses: the mother(6) row, known only in German, is dropped, while
    // mother(5) is kept.
    assertEquals(4, lines.size());
    // The alignment pads Swedish mur to mu--r so that it lines up with the longer forms.
    assertTrue(lines.contains("mother məðər mutər mu--r "));
    assertTrue(lines.contains("hand hand hant hand "));
    assertTrue(lines.contains("water watər vasər vatən "));

    String out = ChildJvm.out(dir, "", PhyloCognateInference.class.getName(),
        "-branchParam", "0.5", "-datafile", aligned.getPath(), "-N", "2");
    String[] printed = out.trim().split("\n");
    String tree = printed[printed.length - 1].trim();
    // Counting "(" characters must give exactly two, as in a binary tree over three leaves.
    assertEquals(2, tree.length() - tree.replace("(", "").length());
    for (String language : new String[] {"English", "German", "Swedish"})
      assertTrue(tree.contains(language));
  }
}
