/*
 * Writes a small table of word forms to a temporary file, with one row per gloss and one column
 * per language, and runs PhyloCognateInference on it from the command line. It then checks two
 * things in the printed output: a tree is initialized for each gloss row, and the last line is a
 * bracketed tree whose leaves are exactly the four language columns.
 */
package pellenia;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import nuts.io.IO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.Capture;

public class PhyloCognateInferenceTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test public void seatsEveryGlossAndPrintsABinaryTreeOverTheLanguages() throws Exception
  {
    File table = tmp.newFile();
    IO.writeToDisk(table, "gloss English German Dutch Swedish\n"
        + "hand hand hant hant hand\n"
        + "water water vaser water vatn-\n"
        + "foot fut- fus- vut- fot-\n");
    String out = Capture.out(() -> PhyloCognateInference.main(new String[] {
        "-branchParam", "0.5", "-datafile", table.getPath(), "-N", "3"}));
    for (String gloss : Arrays.asList("hand", "water", "foot"))
      assertTrue(out.contains("Initialize Tree for gloss = " + gloss));
    String[] lines = out.trim().split("\n");
    String tree = lines[lines.length - 1].trim();
    // Brackets and commas become spaces so only leaf names remain, and sorting them makes the
    // check independent of the tree's shape.
    String[] leaves = tree.replaceAll("[(),]", " ").trim().split("\\s+");
    Arrays.sort(leaves);
    assertArrayEquals(new String[] {"Dutch", "English", "German", "Swedish"}, leaves);
    // Counts the '(' characters. A rooted binary tree on 4 leaves has 3 internal nodes, each
    // opening one bracket.
    assertEquals(3, tree.length() - tree.replace("(", "").length());
  }
}
