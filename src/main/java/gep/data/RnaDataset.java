/*
 * Turns an RNA alignment and a rooted tree into time series. For each alignment column it computes
 * DiscreteBP posterior marginals for every node under a CTMC built from the K2P rate matrix. It
 * then walks from each leaf up to the root, recording the most probable state at each node and the
 * accumulated branch length as time. Only paths with at least minNTrans state changes are kept.
 * next loads everything on its first call, then returns series in order and null once they run
 * out. Labels come from the RNA non-gap characters.
 */
package gep.data;

import fig.basic.LogInfo;
import fig.basic.Option;

import gep.timeseries.Measurements;

import goblin.Taxon;

import java.io.File;
import java.util.List;
import java.util.Set;

import ma.MSAParser;
import ma.MSAPoset;
import ma.RateMatrixLoader;
import ma.SequenceType;

import nuts.math.GMFct;
import nuts.util.Arbre;
import nuts.util.CollUtils;
import nuts.util.Indexer;

import pepper.Encodings;

import pty.RootedTree;
import pty.io.Dataset;
import pty.learn.DiscreteBP;
import pty.smc.models.CTMC;

public class RnaDataset implements DataSource {

  @Option public String alignmentFile, treeFile;
  @Option public int minNTrans = 2;

  private List<Measurements> _data = null;
  private int pointer = 0;

  private void ensureLoaded() {
    if (_data != null)
      return;
    _data = CollUtils.list();
    // The alignment file is read twice: once as an MSA to count columns and once as an RNA Dataset
    // that feeds the per-site posteriors.
    RootedTree tree = RootedTree.Util.load(new File(treeFile));
    MSAPoset msa = MSAParser.parseMSA(new File(alignmentFile));
    Dataset observations = Dataset.DatasetUtils.fromAlignment(new File(alignmentFile), SequenceType.RNA);
    int nSites = msa.columns().size();
    CTMC ctmc = new CTMC.SimpleCTMC(RateMatrixLoader.k2p(), nSites);
    LogInfo.track("Loading RNA data");
    for (int s = 0; s < nSites; s++) {
      LogInfo.logs("Site " + (s+1) + "/" + nSites);
      GMFct<Taxon> post = DiscreteBP.posteriorMarginalTransitions(tree, ctmc, observations, s);
      for (Arbre<Taxon> leaf: tree.topology().leaves()) {
        Measurements current = createTimeSeries(leaf, post, tree);
        // Each leaf yields one candidate series per site, up to nSites times the number of leaves
        // in total. A path whose states are all the same has 0 changes, so it is dropped whenever
        // minNTrans is at least 1.
        if (nTrans(current) >= minNTrans)
          _data.add(current);
      }
    }
    LogInfo.end_track();
  }

  /**
   * Counts adjacent positions whose values differ. For example, states 2, 2, 0, 1 give 2. A series
   * of length 0 or 1 gives 0.
   */
  private int nTrans(Measurements c) {
    int result = 0;
    for (int i = 0; i < c.size()-1; i++) {
      if (c.getValue(i) != c.getValue(i+1))
        result++;
    }
    return result;
  }


  /**
   * Starts at time 0 at the given node and, for each node up to and including the root, appends
   * the state with the highest posterior. Ties keep the lowest state index, because only a
   * strictly larger value replaces max. Time grows by the branch length of the node being left.
   * For example, branches of 0.3 and 0.2 give times 0, 0.3 and 0.5.
   */
  private Measurements createTimeSeries(Arbre<Taxon> node, GMFct<Taxon> post, RootedTree tree) {
    List<Double> times = CollUtils.list();
    List<Integer> states = CollUtils.list();
    double curTime = 0;
    while (true) {
      int argmax = -1;
      double max = Double.NEGATIVE_INFINITY;
      for (int state = 0; state < post.nStates(node.getContents()); state++) {
        double cur = post.get(node.getContents(), state);
        if (cur > max) {
          max = cur;
          argmax = state;
        }
      }
      times.add(curTime);
      states.add(argmax);
      if (node.isRoot())
        break;
      curTime += tree.branchLengths().get(node.getContents());
      node = node.getParent();
    }
    return new Measurements(times, states);
  }

  @Override
  public Set<String> possibleObservations() {
    // Builds a new set on each call, turning each non-gap RNA character into a one-character
    // string.
    Indexer<Character> charIndex = Encodings.rnaEncodings().nonGapCharactersIndexer();
    Set<String> strIndex = CollUtils.set();
    for (int i = 0; i < charIndex.size(); i++) {
      strIndex.add(charIndex.i2o(i)+"");
    }
    return strIndex;
  }

  @Override
  public Measurements next(Indexer<String> indexer) {
    // The indexer argument is not used, because states are already integer indices taken from the
    // posteriors.
    ensureLoaded();
    if (pointer++ < _data.size())
      return _data.get(pointer-1);
    else
      return null;
  }
}
