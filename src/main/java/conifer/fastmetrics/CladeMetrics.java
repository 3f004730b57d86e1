package conifer.fastmetrics;

import conifer.Phylogeny;

import goblin.Taxon;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nuts.util.Arbre;

import pty.RootedTree;
import pty.UnrootedTree;

/**
 * Distances between trees over the same leaves, compared as unrooted trees through their splits
 * (the bipartitions of the leaves that the edges make).
 */
public class CladeMetrics {
  public static enum TreeMetric {
    /** Robinson-Foulds: number of non-trivial splits found in only one of the trees */
    RF,
    /** Kuhner-Felsenstein branch score: root of the summed squared differences of split lengths */
    KF
  }

  public static Map<TreeMetric, Double> computeTreeMetrics(RootedTree t1, RootedTree t2) {
    return computeTreeMetrics(t1.getUnrooted(), t2.getUnrooted());
  }

  public static Map<TreeMetric, Double> computeTreeMetrics(RootedTree t1, UnrootedTree t2) {
    return computeTreeMetrics(t1.getUnrooted(), t2);
  }

  public static Map<TreeMetric, Double> computeTreeMetrics(Phylogeny t1, UnrootedTree t2) {
    return computeTreeMetrics(t1.getRooted().getUnrooted(), t2);
  }

  public static Map<TreeMetric, Double> computeTreeMetrics(UnrootedTree t1, UnrootedTree t2) {
    Map<Set<Taxon>, Double> splits1 = splits(t1), splits2 = splits(t2);
    int nLeaves = t1.nTaxa();
    double rf = 0, squares = 0;
    Set<Set<Taxon>> all = new HashSet<Set<Taxon>>(splits1.keySet());
    all.addAll(splits2.keySet());
    for (Set<Taxon> split : all) {
      Double length1 = splits1.get(split), length2 = splits2.get(split);
      boolean trivial = split.size() == 1 || split.size() == nLeaves - 1;
      if (!trivial && (length1 == null || length2 == null)) {
        rf++;
      }
      double difference = (length1 == null ? 0.0 : length1) - (length2 == null ? 0.0 : length2);
      squares += difference * difference;
    }
    Map<TreeMetric, Double> result = new EnumMap<TreeMetric, Double>(TreeMetric.class);
    result.put(TreeMetric.RF, rf);
    result.put(TreeMetric.KF, Math.sqrt(squares));
    return result;
  }

  /**
   * Each split as its side without the smallest leaf, with its length; the two edges at a node of
   * degree two make the same split, and their lengths add up.
   */
  private static Map<Set<Taxon>, Double> splits(UnrootedTree tree) {
    RootedTree rooted = tree.reRootAtNode(Collections.min(tree.leaves()));
    Map<Set<Taxon>, Double> result = new HashMap<Set<Taxon>, Double>();
    addSplits(rooted.topology(), rooted, result);
    return result;
  }

  public static Set<Taxon> addSplits(Arbre<Taxon> node, RootedTree rooted, Map<Set<Taxon>, Double> result) {
    Set<Taxon> below = new HashSet<Taxon>();
    if (node.getChildren().isEmpty()) {
      below.add(node.getContents());
    }
    for (Arbre<Taxon> child : node.getChildren()) {
      below.addAll(addSplits(child, rooted, result));
    }
    if (!node.isRoot()) {
      Double current = result.get(below);
      result.put(below, (current == null ? 0.0 : current) + rooted.branchLengths().get(node.getContents()));
    }
    return below;
  }
}
