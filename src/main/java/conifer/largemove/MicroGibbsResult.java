package conifer.largemove;

import fig.basic.NumUtils;
import fig.basic.Pair;
import fig.basic.UnorderedPair;

import goblin.Taxon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import nuts.math.MutableGraph;
import nuts.math.Sampling;
import nuts.util.Arbre;

/**
 * Scores of the local configurations of one edge (u, v) of a rooted tree, each combined with each
 * candidate length of the edge. The other neighbours of u and v sit in four slots, as
 * LargeMoveUtils.originalTaxonOrder gives them: 0-1 next to u (the parent first), 2-3 next to v,
 * null where missing. Configuration 0 is the tree as it is; configurations 1 and 2 exchange the
 * taxon in slot 1 with the one in slot 2 or 3.
 */
public class MicroGibbsResult {
  /** [configuration][2 * clade + i]: the slot at position i next to u (clade 0) or v (clade 1) */
  private static final int[][] SLOTS = {{0, 1, 2, 3}, {0, 2, 1, 3}, {0, 3, 2, 1}};

  /** Per (configuration, branch length), see prsIndex; negative infinity where not scored */
  public final double[] logProbabilities;
  private final double[] branchLengths;
  private final Taxon[] originalOrder;
  private final Pair<Arbre<Taxon>, Arbre<Taxon>> edge;

  public MicroGibbsResult(double[] branchLengths, Taxon[] originalOrder,
                          Pair<Arbre<Taxon>, Arbre<Taxon>> edge) {
    this.branchLengths = branchLengths;
    this.originalOrder = originalOrder;
    this.edge = edge;
    this.logProbabilities = new double[SLOTS.length * branchLengths.length];
    Arrays.fill(logProbabilities, Double.NEGATIVE_INFINITY);
  }

  public int prsIndex(int config, int blIndex) {
    return config * branchLengths.length + blIndex;
  }

  public int configuration(int idx) {
    return idx / branchLengths.length;
  }

  public int branchLengthIndex(int idx) {
    return idx % branchLengths.length;
  }

  public double branchLength(int idx) {
    return branchLengths[branchLengthIndex(idx)];
  }

  public Taxon getTaxon(int config, int clade, int i) {
    return originalOrder[SLOTS[config][2 * clade + i]];
  }

  public double[] samplingProbabilities() {
    double[] result = logProbabilities.clone();
    NumUtils.expNormalize(result);
    return result;
  }

  public int sampleIndex(Random rand) {
    List<Double> prs = new ArrayList<Double>();
    for (double pr : samplingProbabilities()) {
      prs.add(pr);
    }
    return Sampling.sample(rand, prs);
  }

  public int argmaxIndex() {
    int result = 0;
    for (int i = 1; i < logProbabilities.length; i++) {
      if (logProbabilities[i] > logProbabilities[result]) {
        result = i;
      }
    }
    return result;
  }

  /**
   * Rewires the unrooted tree to the configuration of idx (moved subtrees keep their branch
   * lengths) and gives the edge the branch length of idx.
   */
  public void alter(MutableGraph<Taxon> topology, Map<UnorderedPair<Taxon, Taxon>, Double> lengths,
                    int idx) {
    Taxon u = edge.getFirst().getContents(), v = edge.getSecond().getContents();
    int config = configuration(idx);
    if (config != 0) {
      Taxon down = getTaxon(0, 0, 1), up = getTaxon(config, 0, 1);
      if (down != null) {
        move(topology, lengths, down, u, v);
      }
      if (up != null) {
        move(topology, lengths, up, v, u);
      }
    }
    lengths.put(new UnorderedPair<Taxon, Taxon>(u, v), branchLength(idx));
  }

  private static void move(MutableGraph<Taxon> topology, Map<UnorderedPair<Taxon, Taxon>, Double> lengths,
                           Taxon t, Taxon from, Taxon to) {
    topology.removeEdge(t, from);
    topology.addEdge(t, to);
    lengths.put(new UnorderedPair<Taxon, Taxon>(t, to), lengths.remove(new UnorderedPair<Taxon, Taxon>(t, from)));
  }

  /**
   * The configuration that puts t back with the other neighbours it has next to u in the rooted
   * tree the edge comes from: when that tree is the one before a move, the configuration that
   * undoes it (or gives the same tree with u and v exchanged, as happens when u is the root and
   * its neighbours come sorted).
   */
  public int findConfig(Taxon t) {
    Arbre<Taxon> upper = edge.getFirst();
    Set<Taxon> side = new HashSet<Taxon>();
    if (!upper.isRoot()) {
      side.add(upper.getParent().getContents());
    }
    for (Arbre<Taxon> child : upper.getChildren()) {
      side.add(child.getContents());
    }
    side.remove(edge.getSecond().getContents());
    for (int config = 0; config < SLOTS.length; config++) {
      for (int clade = 0; clade < 2; clade++) {
        Set<Taxon> group = new HashSet<Taxon>(Arrays.asList(getTaxon(config, clade, 0), getTaxon(config, clade, 1)));
        group.remove(null);
        if ((t == null || group.contains(t)) && group.equals(side)) {
          return config;
        }
      }
    }
    throw new RuntimeException("No configuration puts " + t + " back with " + side);
  }
}
