/*
 * Runs RunTests.main with seed 17 and checks two things. The script's folder must no longer hold a
 * "17" entry, and the execution's output-dir/17/qc-summary.txt must start with the seed and a TRUE
 * flag. If the fixed Rscript and script paths do not exist, a symlink and a copy are put there,
 * and everything created is removed after each test.
 */
package pedi.main;

import static org.junit.Assert.*;

import fig.exec.Execution;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import nuts.io.IO;

import org.junit.After;
import org.junit.Test;

import testutil.Capture;

/**
 * RunTests runs the hard-coded Rscript on the hard-coded script; where they are missing, the test puts a link to
 * Debian's Rscript (r-base-core) and the stand-in stubs/R/pedigreeCC-qc-run.script there, and removes them after.
 */
public class RunTestsTest
{
  private static final File RSCRIPT = new File("/global/software/R-3.0.1-2-rh6/bin/Rscript");
  private static final File SCRIPT = new File("/home/researcher/pedigreeWF-paper/pedigreeCC-qc-run.script");
  private final List<File> created = new ArrayList<File>();

  private void make(File f, File target, boolean link) throws Exception
  {
    // Files that already exist are neither touched nor recorded, so remove deletes only what this
    // test made.
    if (f.exists()) return;
    int at = created.size();
    // Inserting at the same index puts the highest new ancestor first, so remove, walking
    // backwards, deletes the file before its directories.
    for (File d = f; !d.exists(); d = d.getParentFile())
      created.add(at, d);
    f.getParentFile().mkdirs();
    if (link) Files.createSymbolicLink(f.toPath(), target.toPath());
    else Files.copy(target.toPath(), f.toPath());
  }

  @After public void remove()
  {
    for (int i = created.size() - 1; i >= 0; i--)
      created.get(i).delete();
  }

  @Test public void movesTheScriptsOutputForTheSeedIntoTheRun() throws Exception
  {
    make(RSCRIPT, new File("/usr/bin/Rscript"), true);
    make(SCRIPT, new File("stubs/R/pedigreeCC-qc-run.script"), false);
    Capture.out(() -> RunTests.main(new String[] {"-seed", "17"}));
    assertFalse(new File(SCRIPT.getParentFile(), "17").exists());
    String summary = IO.f2s(new File(Execution.getFile("output-dir/17/qc-summary.txt")));
    assertTrue(summary, summary.startsWith("seed 17\nflag TRUE\n"));
  }
}
