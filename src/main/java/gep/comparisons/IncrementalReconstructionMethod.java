package gep.comparisons;

import gep.timeseries.Series;

import java.util.List;
import java.util.Random;

/**
 * A method that reconstructs the hidden value at the query times of each series, refining its
 * answer with each iteration.
 */
public interface IncrementalReconstructionMethod {
  public void loadData(List<Series> series, int nChars);
  public void init(Random samplingRand);
  public void iterate(Random samplingRand, int iterIndex);
  /** The reconstructed observation at query qIdx of series sIdx. */
  public int reconstruct(int sIdx, int qIdx);
}
