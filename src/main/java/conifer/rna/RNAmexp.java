package conifer.rna;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import Jama.Matrix;

import nuts.math.RateMtxUtils;
import nuts.util.Counter;

/**
 * Transition probabilities of the RNA CTMC over a time: the exponential of its rate matrix,
 * over the structures reached from the start (or, with a subset, over the subset's structures
 * in file order).
 */
public class RNAmexp {
  /** Row and column index of each structure in the matrix. */
  Map<RNAMove.Neighbor, Integer> map = new HashMap<RNAMove.Neighbor, Integer>();
  private final boolean readSubset;
  private double[][] rates;
  private double time;

  public RNAmexp(boolean useRNAeval) {
    this(useRNAeval, false, null);
  }

  /** The subset itself is the one RNAMove.makeStateSpace has read from subsetFile. */
  public RNAmexp(boolean useRNAeval, boolean readSubset, String subsetFile) {
    RNAMove.useRNAeval = useRNAeval;
    this.readSubset = readSubset;
  }

  /** Builds the rate matrix over the structures reachable from start, for the given time. */
  public void makeMatrix(RNAMove.Neighbor start, double time) {
    this.time = time;
    RNAMove.RNAProcess process = new RNAMove.RNAProcess();
    List<RNAMove.Neighbor> states = new ArrayList<RNAMove.Neighbor>(readSubset ? RNAMove.subsetStrs : List.of(start));
    map.clear();
    for (RNAMove.Neighbor state : states)
      map.put(state, map.size());
    List<Counter<RNAMove.Neighbor>> out = new ArrayList<Counter<RNAMove.Neighbor>>();
    for (int i = 0; i < states.size(); i++) {
      Counter<RNAMove.Neighbor> c = process.rates(states.get(i));
      out.add(c);
      for (RNAMove.Neighbor n : c)
        if (!map.containsKey(n)) {
          map.put(n, states.size());
          states.add(n);
        }
    }
    rates = new double[states.size()][states.size()];
    for (int i = 0; i < states.size(); i++)
      for (RNAMove.Neighbor n : out.get(i)) {
        rates[i][map.get(n)] += out.get(i).getCount(n);
        rates[i][i] -= out.get(i).getCount(n);
      }
  }

  /** exp(rates * time). */
  public Matrix expm() {
    return new Matrix(RateMtxUtils.marginalTransitionMtx(rates, time));
  }
}
