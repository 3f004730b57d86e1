/*
 * Tests two figure programs. The first checks the branch lengths that DrawCladogram assigns to a
 * parsed Lisp tree. The second writes a weak-point statistics file beside DrawIPADiagram2's colour
 * map and runs precompute in a child JVM under xvfb-run. It then reads back the two serialized
 * maps that precompute writes and checks them.
 */
package scratch;

import static org.junit.Assert.*;

import java.io.File;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import fig.basic.IOUtils;
import goblin.Taxon;
import nuts.lispparser.LispParser;
import sage.ReadFreq.Line;

public class DrawFiguresTest
{
  /** Each child of a node gets an equal share of what remains of its longest path; the root's children get the boost. */
  @Test public void cladogramBranchLengths()
  {
    Map<String, Double> bl = DrawCladogram.assignRelativeBL(new LispParser("(austro (pmp (jav) (mal)) (tag))").parse(), 0.4);
    assertEquals(0.9, bl.get("pmp"), 1e-9);
    assertEquals(1.4, bl.get("tag"), 1e-9);
    assertEquals(0.1, bl.get("jav"), 1e-9);
    assertEquals(0.1, bl.get("mal"), 1e-9);
  }

  /**
   * A separate entry point so precompute can run in its own process under a virtual display.
   */
  public static class Precompute
  {
    public static void main(String[] args)
    {
      new DrawIPADiagram2().precompute();
    }
  }

  /** precompute keeps each language's changes by expected count and colours the most frequent one; the applet needs a display (Xvfb). */
  @SuppressWarnings("unchecked")
  @Test public void ipaDiagramPrecomputesMostFrequentChanges() throws Exception
  {
    // The input file goes in the same directory as colorMapPath, and the directory is created if
    // missing.
    File dir = new File(DrawIPADiagram2.colorMapPath).getParentFile();
    dir.mkdirs();
    Files.writeString(new File(dir, "weakPointStats0009").toPath(),
        "# parent\tchild\tbefore\tafter\tload\tcount\naustro\tpmp\tp\tb\t0.5\t3.0\npmp\tjav\tt\td\t0.1\t1.0\npmp\tjav\tk\tg\t0.2\t2.0\n");
    // The child uses the same java executable and class path as the test JVM, and "-a" lets
    // xvfb-run pick a free display.
    List<String> cmd = Arrays.asList("xvfb-run", "-a", new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), Precompute.class.getName());
    // Stderr is merged so a failure message shows all output in one string.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // The wait is bounded at 60 seconds so the test cannot hang.
    assertTrue("precompute did not finish", p.waitFor(60, TimeUnit.SECONDS));
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(out, 0, p.exitValue());
    ObjectInputStream in = IOUtils.openBinIn(DrawIPADiagram2.freqChangePath);
    Map<Taxon, List<Line>> freq = (Map<Taxon, List<Line>>) in.readObject();
    in.close();
    assertEquals(2, freq.get(new Taxon("jav")).size());
    // The change k with count 2.0 comes before t with 1.0, so jav's list is ordered by count,
    // highest first.
    assertEquals('k', freq.get(new Taxon("jav")).get(0).left);
    in = IOUtils.openBinIn(DrawIPADiagram2.colorMapPath);
    assertEquals(2, ((Map<?, ?>) in.readObject()).size());
    in.close();
    assertTrue(out, out.contains("Current language: jav"));
  }
}
