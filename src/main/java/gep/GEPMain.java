/*
 * Picks a data source and indexes its observation symbols in sorted order. Reads up to maxNSeries
 * series, randomly holding out inner measurements as queries. Runs PMCMC for nIterations, then
 * writes each reconstruction beside its held-out value and logs how many match. run sets the
 * static indexer and output manager before any series is read or PMCMC starts.
 */
package gep;

import fig.basic.LogInfo;
import fig.basic.Option;

import gep.data.DataSource;
import gep.data.GeneratedData;
import gep.data.LoadFlatDataFormat;
import gep.data.MSData;
import gep.model.SplitContext;
import gep.pmcmc.PMCMC;
import gep.pmcmc.PartialHiddenState;
import gep.timeseries.Measurements;
import gep.timeseries.Series;
import gep.util.OutputManager;

import java.util.Collections;
import java.util.List;
import java.util.Random;

import nuts.io.IO;
import nuts.util.CollUtils;
import nuts.util.Indexer;

import pty.smc.ParticleFilter;

/**
 * Loads series from a data source, holds out some inner observations of each as queries, runs
 * PMCMC and compares its reconstruction at each query with the held-out value.
 */
public class GEPMain implements Runnable {
  /**
   * Static and reassigned on each run; other classes can read them through GEPMain once run has
   * started.
   */
  public static Indexer<String> observedIndexer;
  public static OutputManager outputManager;

  @Option(gloss = "generated, flat or ms") public String data = "generated";
  @Option public int maxNSeries = 10;
  @Option public double heldOutFraction = 0.2;
  @Option public int nIterations = 20;
  @Option public Random samplingRandom = new Random(1);

  private final GeneratedData generated = new GeneratedData();
  private final LoadFlatDataFormat flat = new LoadFlatDataFormat();
  private final MSData ms = new MSData();
  private final PMCMC pmcmc = new PMCMC();

  public static void main(String[] args) {
    GEPMain main = new GEPMain();
    // Set before IO.run, which is also handed the filter under "pf".
    PMCMC.pf = new ParticleFilter<PartialHiddenState<SplitContext>>();
    IO.run(args, main, "generated", main.generated, "flat", main.flat, "ms", main.ms, "pmcmc", main.pmcmc, "pf", PMCMC.pf);
  }

  @Override
  public void run() {
    // Any value other than "flat" or "ms" falls back to generated data.
    DataSource source = data.equals("flat") ? flat : data.equals("ms") ? ms : generated;
    observedIndexer = new Indexer<String>();
    List<String> symbols = CollUtils.list(source.possibleObservations());
    // Sorting makes each symbol's index independent of the order in which the source lists them.
    Collections.sort(symbols);
    for (String symbol : symbols)
      observedIndexer.addToIndex(symbol);
    outputManager = new OutputManager();

    List<Series> series = CollUtils.list();
    List<List<Integer>> heldOut = CollUtils.list();
    Measurements m;
    // Stops at maxNSeries series or when the source returns null, whichever comes first.
    while (series.size() < maxNSeries && (m = source.next(observedIndexer)) != null) {
      List<Double> times = CollUtils.list(), queries = CollUtils.list();
      List<Integer> values = CollUtils.list(), truth = CollUtils.list();
      for (int i = 0; i < m.size(); i++) {
        // The first and last measurements are never held out, so a series of fewer than 3 keeps
        // them all. With 5 measurements, only i = 1, 2 and 3 are candidates, each with probability
        // heldOutFraction.
        boolean hold = i > 0 && i < m.size() - 1 && samplingRandom.nextDouble() < heldOutFraction;
        (hold ? queries : times).add(m.getTime(i));
        (hold ? truth : values).add(m.getValue(i));
      }
      // queries and truth are appended in step, so query q of series s matches
      // heldOut.get(s).get(q).
      series.add(new Series(new Measurements(times, values), queries));
      heldOut.add(truth);
    }

    pmcmc.loadData(series, observedIndexer.size());
    // One Random drives both the holding out and the sampling, so changing the hold-out draws
    // shifts every later sample.
    pmcmc.init(samplingRandom);
    for (int iter = 0; iter < nIterations; iter++)
      pmcmc.iterate(samplingRandom, iter);

    int nCorrect = 0, nQueries = 0;
    for (int s = 0; s < series.size(); s++)
      for (int q = 0; q < series.get(s).queries.size(); q++) {
        int reconstructed = pmcmc.reconstruct(s, q);
        outputManager.printWrite("reconstruction", "Series", s, "Time", series.get(s).queries.get(q),
            "Reconstructed", observedIndexer.i2o(reconstructed), "HeldOut", observedIndexer.i2o(heldOut.get(s).get(q)));
        nQueries++;
        // reconstructed is an int, so the Integer is unboxed and the values are compared by
        // number.
        if (reconstructed == heldOut.get(s).get(q))
          nCorrect++;
      }
    LogInfo.logsForce("Correct reconstructions: " + nCorrect + "/" + nQueries);
    outputManager.close();
  }
}
