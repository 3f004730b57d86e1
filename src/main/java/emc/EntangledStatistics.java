package emc;

import fig.basic.Pair;

import java.util.HashMap;
import java.util.Map;

/**
 * How far back the nodes of a run had to replay to rebuild particles: per generation of the
 * particles rebuilt, and in total. Shared by the nodes' threads.
 */
public class EntangledStatistics {
  private static final EntangledStatistics instance = new EntangledStatistics();

  private final Map<Long, CoalescentStatistics> coalescent = new HashMap<Long, CoalescentStatistics>();
  private double totalReconstructions = 0;
  private int numReconstructions = 0;

  public static EntangledStatistics getEntangledStatistics() {
    return instance;
  }

  /** A rebuild for a particle of the given generation replayed T moves. */
  public synchronized void setCoalescentStat(long generation, int T) {
    getCoalescentStat(generation).add(T);
  }

  public synchronized void addReconstructionStat(int T) {
    totalReconstructions += T;
    numReconstructions++;
  }

  /** The number of moves replayed, and of rebuilds. */
  public synchronized Pair<Double, Integer> getReconstructionStat() {
    return new Pair<Double, Integer>(totalReconstructions, numReconstructions);
  }

  /** The statistics of the given generation (empty when none was recorded). */
  public synchronized CoalescentStatistics getCoalescentStat(long generation) {
    CoalescentStatistics stat = coalescent.get(generation);
    if (stat == null) {
      stat = new CoalescentStatistics();
      coalescent.put(generation, stat);
    }
    return stat;
  }

  public synchronized void reset() {
    coalescent.clear();
    totalReconstructions = 0;
    numReconstructions = 0;
  }

  public static class CoalescentStatistics {
    private int n = 0;
    private double sum = 0, sumOfSquares = 0;

    private synchronized void add(int T) {
      n++;
      sum += T;
      sumOfSquares += (double) T * T;
    }

    public synchronized int getNumSamples() {
      return n;
    }

    /** 0 when there is no sample. */
    public synchronized double getMean() {
      return n == 0 ? 0 : sum / n;
    }

    /** The sample standard deviation; 0 with fewer than two samples. */
    public synchronized double getStdev() {
      return n < 2 ? 0 : Math.sqrt(Math.max(0, (sumOfSquares - sum * sum / n) / (n - 1)));
    }
  }
}
