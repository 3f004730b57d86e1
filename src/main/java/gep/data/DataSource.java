/*
 * Contract for sources of time series: next yields successive Measurements, and
 * possibleObservations lists the observation labels.
 */
package gep.data;

import gep.timeseries.Measurements;

import java.util.Set;

import nuts.util.Indexer;

public interface DataSource {
  public Measurements next(Indexer<String> hiddenStateIndexer);
  public Set<String> possibleObservations();
}
