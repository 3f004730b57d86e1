/*
 * Runs the remote-experiment tools in child JVMs inside a temporary working folder whose run
 * directories sit under state/execs. AnalyzeCSVs groups the results.csv rows of selected runs by
 * their option values and writes summary.csv. ExecuteLaunchPad launches the pending lines of
 * state/launchPad and writes back their run ids. GetAllRemoteResults copies the listed runs from
 * remote/state into state/remote. Each tool run makes its own run directory, which summary()
 * searches.
 */
package nuts.remote;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.ChildJvm;

public class RemoteToolsTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static void write(File f, String text) throws Exception
  {
    f.getParentFile().mkdirs();
    Files.writeString(f.toPath(), text);
  }

  /** The summary.csv that AnalyzeCSVs wrote into its run's directory. */
  static List<String> summary(File dir) throws Exception
  {
    File summary = null;
    for (File exec : new File(dir, "state/execs").listFiles())
      if (new File(exec, "summary.csv").exists()) summary = new File(exec, "summary.csv");
    return Files.readAllLines(summary.toPath());
  }

  @Test public void analyzeCSVsSummarizesTheSelectedExecsPerKey() throws Exception
  {
    File dir = tmp.getRoot();
    write(new File(dir, "state/execs/a1.exec/options.map"), "Method mcmc\ngen.nTaxa 4\nseed 1\n");
    write(new File(dir, "state/execs/a1.exec/results.csv"), "Metric,IterScale,Value\nrf,1,0.5\nrf,1,0.7\nrf,2,0.3\n");
    write(new File(dir, "state/execs/a2.exec/options.map"), "Method smc\ngen.nTaxa 4\nseed 2\n");
    write(new File(dir, "state/execs/a2.exec/results.csv"), "Metric,IterScale,Value\nrf,1,0.2\n");
    write(new File(dir, "state/execs/b1.exec/options.map"), "Method other\ngen.nTaxa 4\n");
    write(new File(dir, "state/execs/b1.exec/results.csv"), "Metric,IterScale,Value\nrf,1,9\n");
    // The filter a.* selects a1 and a2, so b1 and its value of 9 stay out of the summary.
    ChildJvm.out(dir, "", "nuts.remote.AnalyzeCSVs", "-execFilter", "a.*");
    List<String> lines = summary(dir);
    assertEquals(4, lines.size());
    // For mcmc at IterScale 1, the values 0.5 and 0.7 give a mean of 0.6, a sample standard
    // deviation of sqrt(0.02) ≈ 0.141 and a count of 2. The row begins with nTaxa, metric and
    // method.
    assertTrue(lines.get(1), lines.get(1).matches("4,rf,mcmc,1,0\\.6\\d*,0\\.14\\d*,.*,2"));
    assertTrue(lines.get(2), lines.get(2).startsWith("4,rf,mcmc,2,0.3,"));
    assertTrue(lines.get(3), lines.get(3).startsWith("4,rf,smc,1,0.2,"));
  }

  @Test public void executeLaunchPadLaunchesEachPendingLineAndRecordsItsExec() throws Exception
  {
    File dir = tmp.getRoot();
    // The first line already carries a run id and must be left alone. Lines starting with ">" are
    // pending, and leading spaces before the ">" are allowed.
    write(new File(dir, "state/launchPad"), "1.exec:nuts.remote.GetRemoteResults -launchExec old\n"
        + ">nuts.remote.GetRemoteResults -launchExec 7.exec\n"
        + "  > nuts.remote.GetRemoteResults -launchExec 8.exec\n");
    // The launched commands name these runs, so their folders are created under remote/state/execs
    // beforehand.
    for (String exec : new String[] { "7.exec", "8.exec" }) new File(dir, "remote/state/execs/" + exec).mkdirs();
    ChildJvm.out(dir, "", "nuts.remote.ExecuteLaunchPad");
    List<String> lines = Files.readAllLines(new File(dir, "state/launchPad").toPath());
    assertEquals("1.exec:nuts.remote.GetRemoteResults -launchExec old", lines.get(0));
    // Each pending line is rewritten as a new run id, a colon and the command, and the two ids
    // must differ.
    assertTrue(lines.get(1), lines.get(1).matches("\\d+\\.exec:nuts\\.remote\\.GetRemoteResults -launchExec 7\\.exec"));
    assertTrue(lines.get(2), lines.get(2).matches("\\d+\\.exec:nuts\\.remote\\.GetRemoteResults -launchExec 8\\.exec"));
    assertNotEquals(lines.get(1).split(":")[0], lines.get(2).split(":")[0]);
  }

  /** remote/state stands in for the state directory of the machine that ran the jobs. */
  @Test public void getAllRemoteResultsFetchesTheFilteredExecsAfterConfirmation() throws Exception
  {
    File dir = tmp.getRoot();
    // The blank line in the list must not stop the runs after it from being read.
    write(new File(dir, "state/launchExecs"), "12.exec\n\n13.exec\n20.exec\n");
    for (String exec : new String[] { "12", "13", "20" }) {
      write(new File(dir, "remote/state/execs/" + exec + ".exec/options.map"), "Method m" + exec + "\ngen.nTaxa 4\n");
      write(new File(dir, "remote/state/execs/" + exec + ".exec/results.csv"), "Metric,IterScale,Value\nrf,1,0." + exec + "\n");
    }
    // With "n" as the answer to the confirmation, nothing is printed as downloaded and no
    // state/remote folder is created.
    String out = ChildJvm.out(dir, "n\n", "nuts.remote.GetAllRemoteResults", "-killAfterDownload", "true");
    assertFalse(out, out.contains("results of"));
    assertFalse(new File(dir, "state/remote").exists());
    // The filter "1" fetches 13.exec with its results.csv unchanged and leaves 20.exec behind.
    ChildJvm.out(dir, "", "nuts.remote.GetAllRemoteResults", "-filters", "1");
    assertEquals("Metric,IterScale,Value\nrf,1,0.13\n", Files.readString(new File(dir, "state/remote/13.exec/results.csv").toPath()));
    assertFalse(new File(dir, "state/remote/20.exec").exists());
    // The regex selects 12.exec and 13.exec, so the summary holds one row for each.
    ChildJvm.out(dir, "", "nuts.remote.AnalyzeCSVs", "-execFilter", "1\\d\\.exec");
    List<String> lines = summary(dir);
    assertEquals(3, lines.size());
    assertTrue(lines.get(1), lines.get(1).startsWith("4,rf,m12,1,0.12,"));
    assertTrue(lines.get(2), lines.get(2).startsWith("4,rf,m13,1,0.13,"));
  }
}
