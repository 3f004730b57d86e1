package pedi.main;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Collections;
import java.util.List;

import nuts.io.IO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pedi.baseline.Merlin;

import testutil.ChildJvm;

/** The PediMain jobs call random_wf_pedigree.pl, pedsim and merlin by name: they run in a child JVM with stubs/bin on the PATH. */
public class PediMainJobsTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  public static final String[] SMALL = {"-wf.halfPopSize", "3", "-wf.nGenerations", "3", "-pedsim.nMarkers", "3"};

  /** Runs the job's main in dir; returns what it printed. Its files are in dir/state/execs/0.exec. */
  public static String runJob(File dir, String className, String... args) throws Exception
  {
    String path = new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH");
    return ChildJvm.out(Collections.<String>emptyList(), Collections.singletonMap("PATH", path), dir, "", className, args);
  }

  private static List<String> lines(File dir, String name)
  {
    return IO.f2l(new File(dir, "state/execs/0.exec/" + name));
  }

  // 3 markers become 7 sites (even ones are the candidate disease loci); one row per iteration, two for the loci
  @Test public void runMFBPWritesBothEvaluationSummaries() throws Exception
  {
    File dir = tmp.getRoot();
    runJob(dir, "pedi.main.RunMFBP", "-wf.halfPopSize", "3", "-wf.nGenerations", "3", "-pedsim.nMarkers", "3", "-nIters", "3");
    assertEquals(14, lines(dir, "data.ped").get(0).trim().split("\\s+").length - 6);
    List<String> haplo = lines(dir, "haplotypesEvaluationSummary.csv");
    assertEquals(4, haplo.size());
    for (int iter = 0; iter < 3; iter++)
    {
      String[] row = haplo.get(iter + 1).split(",");
      assertEquals("MFBP," + iter, row[0] + "," + row[1]);
      double loss = Double.parseDouble(row[3]);
      assertTrue(loss >= 0 && loss <= 1);
    }
    List<String> pheno = lines(dir, "phenotypesEvaluationSummary.csv");
    assertEquals(7, pheno.size());
    assertTrue(pheno.get(2).startsWith("MFBP-cumulative,0,"));
    String truth = IO.f2s(new File(dir, "state/execs/0.exec/trueDiseaseLocus.txt")).trim();
    for (String row : pheno.subList(1, 7))
    {
      assertEquals(truth, row.split(",")[4]);
      assertEquals(0, Integer.parseInt(row.split(",")[5]) % 2);
    }
  }

  @Test public void runMerlinScoresTheLociFromTheLODTable() throws Exception
  {
    File dir = tmp.getRoot();
    runJob(dir, "pedi.main.RunMerlin", SMALL);
    assertEquals(8, lines(dir, "merlin-output/merlin.map").size());
    assertEquals(7, Merlin.parseDetailedParametricMerlinLODs(lines(dir, "merlin-detailed-output")).length);
    List<String> pheno = lines(dir, "phenotypesEvaluationSummary.csv");
    assertEquals(2, pheno.size());
    String[] row = pheno.get(1).split(",");
    assertEquals("Merlin", row[0]);
    assertEquals(IO.f2s(new File(dir, "state/execs/0.exec/trueDiseaseLocus.txt")).trim(), row[4]);
    assertEquals(0, Integer.parseInt(row[5]) % 2);
  }

  public static class TwoGetters extends PediMain
  {
    public void run()
    {
      getPedigree();
      getData();
      getGenders();
      System.out.println(pedsimOptions.nMarkers + " " + options.recombRate);
    }

    public static void main(String[] args) { IO.run(args, new TwoGetters()); }
  }

  // every getter runs ensureLoaded: the marker doubling and the recombination rate must be set once
  @Test public void gettersDoubleTheMarkersOnce() throws Exception
  {
    String[] out = runJob(tmp.getRoot(), TwoGetters.class.getName(), SMALL).trim().split("\n");
    String[] last = out[out.length - 1].split(" ");
    assertEquals("7", last[0]);
    assertEquals(1.5 / 3 / 1e5, Double.parseDouble(last[1]), 1e-15);
  }

  public static class AffectionsFirst extends PediMain
  {
    public void run() { System.out.println("affections=" + getAffections().size()); }

    public static void main(String[] args) { IO.run(args, new AffectionsFirst()); }
  }

  // the affections are sampled once, whichever getter comes first
  @Test public void affectionsCanBeTheFirstGetter() throws Exception
  {
    assertTrue(runJob(tmp.getRoot(), AffectionsFirst.class.getName(), SMALL).contains("affections="));
  }
}
