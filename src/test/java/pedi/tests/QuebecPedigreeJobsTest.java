/*
 * Writes a seven-person, two-family pedigree once per class at the fixed path that
 * GenerateIndepSites and InvestigateQcPedigree read. It checks the site file the first writes,
 * Mendelian inheritance in its generate method, and the full-sib IBD probabilities the second
 * writes. The previous file, or its absence, and any directories created are restored after all
 * tests.
 */
package pedi.tests;

import static org.junit.Assert.*;

import fig.exec.Execution;

import java.io.File;
import java.util.List;
import java.util.Random;

import nuts.io.IO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import fig.basic.Pair;

import pedi.Individual;
import pedi.RegularPedigree;
import pedi.io.PedigreeFileReader;

import com.google.common.collect.Lists;

import testutil.Capture;

/** GenerateIndepSites and InvestigateQcPedigree read the hard-coded justGenealogy.ped; a small one is put there. */
public class QuebecPedigreeJobsTest
{
  private static final File PED = new File("/Users/researcher/Documents/data/quebecPedigree/justGenealogy.ped");
  private static File firstCreated;
  private static String before;

  // the largest component is parents 1, 2 with children 3, 4 (its leaves); 5 x 6 is another family
  @BeforeClass public static void writePedigree() throws Exception
  {
    // A null value tells restore to delete the file instead of writing old contents back.
    before = PED.exists() ? IO.f2s(PED) : null;
    for (File d = PED.getParentFile(); !d.exists(); d = d.getParentFile())
      firstCreated = d;
    PED.getParentFile().mkdirs();
    IO.writeToDisk(PED, "1 1 0 0 1\n1 2 0 0 2\n1 3 1 2 1\n1 4 1 2 2\n1 5 0 0 1\n1 6 0 0 2\n1 7 5 6 1\n");
  }

  @AfterClass public static void restore() throws Exception
  {
    if (before != null)
      IO.writeToDisk(PED, before);
    else
      PED.delete();
    // Stops once the path leaves the created subtree, so directories that existed before are kept.
    for (File d = PED.getParentFile(); firstCreated != null && d.getPath().startsWith(firstCreated.getPath()); d = d.getParentFile())
      d.delete();
  }

  @Test public void generateIndepSitesWritesOneLineOfLeafHaplotypesPerSite() throws Exception
  {
    Capture.out(() -> GenerateIndepSites.main(new String[] {"-nSites", "3"}));
    String[] lines = IO.f2s(new File(Execution.getFile("data.txt"))).split("\n");
    // One header line plus one line for each of the 3 sites.
    assertEquals(4, lines.length);
    // The header lists the two leaves of the largest component, 3-1 and 4-1, each followed by a
    // tab, in either order.
    assertTrue(lines[0], lines[0].equals("#3-1\t4-1\t") || lines[0].equals("#4-1\t3-1\t"));
    for (int s = 1; s < 4; s++)
      assertTrue(lines[s], lines[s].matches("(\\([01],[01]\\)\t){2}"));
  }

  // chr 0 of a child is one of its father's alleles, chr 1 one of its mother's
  @Test public void generatedAllelesFollowMendel() throws Exception
  {
    PedigreeFileReader reader = new PedigreeFileReader();
    reader.read(PED);
    RegularPedigree p = RegularPedigree.getRegularPedigree(reader.getPedigree());
    // The order matters because g is read by index: father 1 at 0, mother 2 at 1 and child 3 at 2.
    List<Individual> is = Lists.newArrayList(new Individual("1", "1"), new Individual("2", "1"), new Individual("3", "1"));
    Random rand = new Random(1);
    int heterozygousChildren = 0;
    for (int rep = 0; rep < 200; rep++)
    {
      List<Pair<Integer, Integer>> g = GenerateIndepSites.generate(p, is, 0.5, rand);
      Pair<Integer, Integer> child = g.get(2);
      assertTrue(child.getFirst().equals(g.get(0).getFirst()) || child.getFirst().equals(g.get(0).getSecond()));
      assertTrue(child.getSecond().equals(g.get(1).getFirst()) || child.getSecond().equals(g.get(1).getSecond()));
      // Counts children whose two alleles differ; about half of the 200 draws should be
      // heterozygous, and 75 to 125 are accepted.
      heterozygousChildren += child.getFirst().equals(child.getSecond()) ? 0 : 1;
    }
    assertEquals(100, heterozygousChildren, 25);
  }

  // full sibs share 0, 1 or 2 parental chromosomes with probabilities 1/4, 1/2, 1/4
  @Test public void investigateQcPedigreeGivesTheIBDOfFullSibs() throws Exception
  {
    Capture.out(() -> InvestigateQcPedigree.main(new String[0]));
    String out = IO.f2s(new File(Execution.getFile("cibds.txt")));
    for (int across = 0; across <= 2; across++)
    {
      String prefix = "CIBD[firstIndivLink=0, acrossIndivLinks=" + across + ", secondIndivLink=0]\t";
      int at = out.indexOf(prefix);
      assertTrue(out, at >= 0);
      double pr = Double.parseDouble(out.substring(at + prefix.length()).split("\n")[0]);
      // Sharing exactly one parental chromosome has probability 1/2, and sharing none or both 1/4
      // each, within 0.005.
      assertEquals(across == 1 ? 0.5 : 0.25, pr, 0.005);
    }
  }
}
