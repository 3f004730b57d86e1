/*
 * Runs the Merlin baseline on the current pedigree and scores its output as a disease-locus
 * posterior. run writes the pedigree, data, affections and genders to a .ped file in the execution
 * directory. It rewrites the recombination-rate file through convertRates and passes both files,
 * the penetrance options and memlim to Merlin.runParametricMerlin. The detailed text output is
 * saved and parsed into per-locus LOD values. Those values are exp-normalized and handed, with the
 * elapsed wall time, to evaluateDiseaseLocus.
 */
package pedi.main;

import fig.basic.IOUtils;
import fig.basic.LogInfo;
import fig.basic.NumUtils;
import fig.basic.Option;
import fig.exec.Execution;

import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;

import nuts.io.IO;
import nuts.lang.ArrayUtils;

import pedi.PedigreeUtils;
import pedi.baseline.Merlin;

public class RunMerlin extends PediMain {
  @Option
  public String memlim = "1000000";

  public static void main(String[] args) {
    IO.run(args, new RunMerlin());
  }

  public void run() {
    long start = System.nanoTime();
    File pedigreeAndAffectionsFile = new File(Execution.getFile("pedigreeAndAffectionsFile.ped"));
    PedigreeUtils.pedigree2File(pedigreeAndAffectionsFile, getPedigree(), getData(),
        getAffections(), getGenders());

    final File merlinOutput = new File(Execution.getFile("merlin-output"));
    LogInfo.track("Running Merlin...");
    String merlinDetailedOut = Merlin.runParametricMerlin(getData().genomeSize(),
        pedigreeAndAffectionsFile, convertRates(getRecombRatesFile()), merlinOutput, 0.5,
        penOptions.p0, penOptions.p1, penOptions.p2, memlim);
    IO.writeToDisk(new File(Execution.getFile("merlin-detailed-output")), merlinDetailedOut);
    double[] result = Merlin.parseDetailedParametricMerlinLODs(ArrayUtils
        .stringArray2List(merlinDetailedOut.split("\n")));
    // result is normalized in place and used afterwards without reassignment, so the parsed LOD
    // values are replaced by the normalized ones.
    NumUtils.expNormalize(result);
    LogInfo.end_track();

    // Elapsed seconds cover writing the .ped file, the Merlin run and parsing, not just the
    // external call.
    double time = (System.nanoTime() - start) / 1.0E9;
    evaluateDiseaseLocus(Arrays.asList("Method", "Iter", "ElapsedSeconds"),
        Arrays.asList("Merlin", "0", "" + time), result);
  }

  /**
   * Splits on runs of whitespace and writes one rate per line; leading whitespace in the input
   * yields an empty first token, which is printed as a blank line.
   */
  public static File convertRates(File recRatesFiles) {
    File converted = new File(Execution.getFile("rates-merlin"));
    PrintWriter out = IOUtils.openOutEasy(converted);
    for (String rate : IO.f2s(recRatesFiles).split("\\s+"))
      out.println(rate);
    out.close();
    return converted;
  }
}
