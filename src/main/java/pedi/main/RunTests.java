/*
 * Runs an external R script from a fixed working directory, passing the seed option and a TRUE
 * flag, and logs its output. It then moves the directory named after the seed, which it expects
 * the script to have produced, into the execution's "output-dir".
 */
package pedi.main;

import fig.basic.LogInfo;
import fig.basic.Option;
import fig.exec.Execution;

import java.io.File;

import nuts.io.IO;

public class RunTests implements Runnable {

  @Option
  public int seed = 1;

  public void run() {
    File workingDirectory = new File("/home/researcher/pedigreeWF-paper");
    File entryScriptFile = new File(workingDirectory, "pedigreeCC-qc-run.script");
    LogInfo.track("Calling R script");
    String result = IO.call("/global/software/R-3.0.1-2-rh6/bin/Rscript "
      + entryScriptFile.getAbsolutePath() + " " + seed + " TRUE", "", workingDirectory);
    LogInfo.logsForce(result);
    LogInfo.end_track();
    File outputDir = new File(workingDirectory, "" + seed);
    File destination = new File(Execution.getFile("output-dir"));
    // The destination is created first so that mv places the seed directory inside it rather than
    // renaming it to that path.
    destination.mkdir();
    IO.call("mv " + outputDir.getAbsolutePath() + " " + destination.getAbsolutePath());
  }

  public static void main(String[] args) {
    IO.run(args, new RunTests());
  }

}
