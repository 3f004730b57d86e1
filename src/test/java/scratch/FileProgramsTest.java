/*
 * Runs file-processing programs on small inputs and compares their printed or written output
 * exactly. Inputs go in a temporary folder through file(). Rid scans the working directory
 * instead, so its test creates folders there and deletes them in finally.
 */
package scratch;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import nuts.io.IO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.Capture;

public class FileProgramsTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes contents to a new file in the temporary folder and returns its path.
   */
  private String file(String name, String contents) throws Exception
  {
    File f = tmp.newFile(name);
    IO.writeToDisk(f, contents);
    return f.getPath();
  }

  @Test public void estimatePoissonPrintsTheLogOfTheRunningMean() throws Exception
  {
    String counts = file("counts.txt", "3\n5\n2\n4\n");
    String out = Capture.out(() -> EstimatePoisson.main(new String[] {counts}));
    // The running means after each count are 3, 4, 10/3 and 3.5; each line pairs the count index
    // with the log of that mean, and "-----" ends the output.
    assertEquals("1.0, " + Math.log(3) + "\n2.0, " + Math.log(4) + "\n3.0, " + Math.log(10.0 / 3)
        + "\n4.0, " + Math.log(3.5) + "\n-----\n", out);
  }

  @Test public void estimatePoissonBayesPrintsTheKLFromTheFinalMode() throws Exception
  {
    String counts = file("counts.txt", "3\n5\n2\n4\n");
    String[] lines = Capture.out(() -> EstimatePoissonBayes.main(new String[] {counts})).split("\n");
    assertEquals(4, lines.length);
    // Gamma(2,2) prior: the mode after the first count is (2+3-1)/(2+1), after all four (2+14-1)/(2+4)
    double first = 4.0 / 3, last = 2.5;
    // This is the Poisson KL divergence last*log(last/first) - last + first, so the last line is
    // 0.0, the final mode against itself.
    assertEquals(first - last + last * Math.log(last / first), Double.parseDouble(lines[0].split(", ")[1]), 1e-12);
    assertEquals("4.0, 0.0", lines[3]);
  }

  @Test public void extractEuroWordsListsDistinctLowerCasedTokens() throws Exception
  {
    // Mixed case, a double space and a repeated word check lower-casing, splitting on runs of
    // spaces and removing duplicates.
    String text = file("text.txt", "Hello World\nhello  again\n");
    String out = Capture.out(() -> ExtractEuroWords.main(new String[] {text}));
    assertEquals(new HashSet<String>(Arrays.asList("hello", "world", "again")),
        new HashSet<String>(Arrays.asList(out.split("\n"))));
  }

  @Test public void removeEmptyLinesWritesTheRestBeside() throws Exception
  {
    // Only fully empty lines go; " b" keeps its leading space, and the result lands in path +
    // ".remempty".
    String text = file("text.txt", "a\n\n b\n\n\nc\n");
    RemoveEmptyLines.main(new String[] {text});
    assertEquals("a\n b\nc\n", IO.f2s(new File(text + ".remempty")));
  }

  @Test public void parseMacrosTabulatesTheDefinitionsAndFlagsDuplicates() throws Exception
  {
    String a = file("a.tex", "\\documentclass{article}\n\\newcommand{\\R}{\\mathbb{R}} % the reals\n"
        + "\\newcommand{\\pr}[1]{P(#1\n");
    String b = file("b.tex", "\\def\\R{\\mathbf{R}}\n");
    String out = Capture.out(() -> ParseMacros.main(new String[] {a, b}));
    assertTrue(out, out.contains("<tr><td>R</td><td>the reals</td><td>newcommand</td><td>0</td><td>{\\mathbb{R}}</td><td>"
        + a + "</td><td>2</td><td>no</td></tr>"));
    assertTrue(out, out.contains("<tr><td>R</td><td></td><td>def</td><td>0</td><td>{\\mathbf{R}}</td><td>" + b
        + "</td><td>1</td><td>YES</td></tr>"));
    assertTrue(out, out.contains("<td>pr</td><td></td><td>newcommand</td><td>1</td><td>{P(#1...</td>"));
  }

  @Test public void ridListsTheRunsWhoseOptionsMentionJainOrGeyser() throws Exception
  {
    // Rid looks in the working directory
    TemporaryFolder hit = new TemporaryFolder(new File(".")), miss = new TemporaryFolder(new File("."));
    hit.create();
    miss.create();
    try
    {
      // Only the hit folder's options mention geyser.
      IO.writeToDisk(new File(hit.getRoot(), "options.map"), "data\tgeyser.csv\n");
      IO.writeToDisk(new File(miss.getRoot(), "options.map"), "data\tother.csv\n");
      String out = Capture.out(() -> Rid.main(new String[] {"junit"}));
      assertTrue(out, out.contains(hit.getRoot().getName() + "\n"));
      assertFalse(out, out.contains(miss.getRoot().getName()));
    }
    finally
    {
      hit.delete();
      miss.delete();
    }
  }

  @Test public void processLegendTexTableReplacesRowsWithTooLittleData() throws Exception
  {
    // The (12) row is replaced by a multicolumn note, while the (1) row and the \hline line pass
    // through unchanged.
    String in = file("legend.tex", "(1) & a & b & c & d & e & f & 3.5\\\\\n(12) & a & b & c & d & e & f & 0.2\\\\\n\\hline\n");
    String out = new File(tmp.getRoot(), "out.tex").getPath();
    ProcessLegendTexTable.main(new String[] {"-input", in, "-output", out});
    assertEquals("(1) & a & b & c & d & e & f & 3.5\\\\\n"
        + "(12) & \\multicolumn{7}{l}{\\emph{Not enough data available for reliable sound change estimates}}\\\\  \n"
        + "\\hline\n", IO.f2s(new File(out)));
  }
}
