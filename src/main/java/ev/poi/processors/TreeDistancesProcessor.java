package ev.poi.processors;

import conifer.fastmetrics.CladeMetrics;
import conifer.fastpf.FastParticle;
import conifer.largemove.LargeMoveKernel;
import fig.basic.UnorderedPair;

import goblin.Taxon;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuts.math.MutableGraph;
import nuts.util.Counter;

import pty.RootedTree;
import pty.UnrootedTree;
import pty.smc.ParticleFilter;
import pty.smc.PartialCoalescentState;

/**
 * Summaries of weighted trees over the same leaves: the mean distance along the tree between each
 * two leaves, the consensus of their splits and the heaviest tree. Used raw, it takes the states of
 * any sampler that hold a tree: a RootedTree, a fully coalesced PartialCoalescentState, a FastParticle
 * or a LargeMoveParticle; it leaves out a PartialCoalescentState that is still a forest.
 * A split is kept as its side without the reference (smallest) leaf.
 */
@SuppressWarnings("rawtypes")
public class TreeDistancesProcessor implements ParticleFilter.ParticleProcessor, Serializable {
  private static final long serialVersionUID = 1L;

  private final Counter<UnorderedPair<Taxon, Taxon>> distances = new Counter<UnorderedPair<Taxon, Taxon>>();
  private final Counter<Set<Taxon>> splitWeights = new Counter<Set<Taxon>>();
  private final Counter<Set<Taxon>> splitLengths = new Counter<Set<Taxon>>();
  private double totalWeight = 0.0;
  private Taxon reference = null;
  private RootedTree mode = null;
  private double modeWeight = Double.NEGATIVE_INFINITY;

  @Override
  public void process(Object state, double weight) {
    if (state instanceof PartialCoalescentState && ((PartialCoalescentState) state).nRoots() > 1) {
      return;
    }
    RootedTree rooted = state instanceof PartialCoalescentState
        ? ((PartialCoalescentState) state).getFullCoalescentState()
        : state instanceof FastParticle ? ((FastParticle) state).getTree()
        : state instanceof LargeMoveKernel.LargeMoveParticle
        ? ((LargeMoveKernel.LargeMoveParticle) state).tree.reRootAtArbitraryInternalNode() : (RootedTree) state;
    UnrootedTree tree = rooted.getUnrooted();
    List<Taxon> leaves = tree.leaves();
    if (reference == null) {
      reference = leaves.get(0);
    }
    totalWeight += weight;
    if (weight > modeWeight) {
      modeWeight = weight;
      mode = rooted;
    }
    for (Taxon leaf : leaves) {
      Map<Taxon, Double> distance = new HashMap<Taxon, Double>();
      distance.put(leaf, 0.0);
      Deque<Taxon> toVisit = new ArrayDeque<Taxon>();
      toVisit.push(leaf);
      while (!toVisit.isEmpty()) {
        Taxon node = toVisit.pop();
        for (Taxon nbr : tree.getTopology().nbrs(node)) {
          if (!distance.containsKey(nbr)) {
            distance.put(nbr, distance.get(node) + tree.branchLengths.get(new UnorderedPair<Taxon, Taxon>(node, nbr)));
            toVisit.push(nbr);
          }
        }
      }
      for (Taxon other : leaves) {
        if (leaf.compareTo(other) < 0) {
          distances.incrementCount(new UnorderedPair<Taxon, Taxon>(leaf, other), weight * distance.get(other));
        }
      }
    }
    RootedTree atReference = tree.reRootAtNode(reference);
    Map<Set<Taxon>, Double> splits = new HashMap<Set<Taxon>, Double>();
    CladeMetrics.addSplits(atReference.topology(), atReference, splits);
    for (Set<Taxon> split : splits.keySet()) {
      splitWeights.incrementCount(split, weight);
      splitLengths.incrementCount(split, weight * splits.get(split));
    }
  }

  /** The weighted mean distance between each two leaves, or null before any tree. */
  public Counter<UnorderedPair<Taxon, Taxon>> getMeanDistances() {
    if (reference == null) {
      return null;
    }
    Counter<UnorderedPair<Taxon, Taxon>> result = new Counter<UnorderedPair<Taxon, Taxon>>();
    for (UnorderedPair<Taxon, Taxon> pair : distances) {
      result.setCount(pair, distances.getCount(pair) / totalWeight);
    }
    return result;
  }

  /**
   * The splits of more than half the weight (majority rule) and, if resolve, then every other split
   * that fits those taken so far, by decreasing weight. A split's length is its weighted mean length.
   */
  public UnrootedTree getConsensus(boolean resolve) {
    List<Set<Taxon>> candidates = new ArrayList<Set<Taxon>>(splitWeights.keySet());
    Collections.sort(candidates, (s1, s2) -> Double.compare(splitWeights.getCount(s2), splitWeights.getCount(s1)));
    List<Set<Taxon>> chosen = new ArrayList<Set<Taxon>>();
    for (Set<Taxon> split : candidates) {
      boolean fits = resolve || splitWeights.getCount(split) > totalWeight / 2;
      for (Set<Taxon> other : chosen) {
        fits = fits && (other.containsAll(split) || split.containsAll(other) || Collections.disjoint(split, other));
      }
      if (fits) {
        chosen.add(split);
      }
    }
    Map<Set<Taxon>, Taxon> nodes = new HashMap<Set<Taxon>, Taxon>();
    for (Set<Taxon> split : chosen) {
      nodes.put(split, split.size() == 1 ? split.iterator().next() : new Taxon("internal_" + nodes.size()));
    }
    MutableGraph<Taxon> topology = new MutableGraph<Taxon>();
    Map<UnorderedPair<Taxon, Taxon>, Double> lengths = new HashMap<UnorderedPair<Taxon, Taxon>, Double>();
    for (Set<Taxon> split : chosen) {
      Set<Taxon> parent = null;
      for (Set<Taxon> other : chosen) {
        if (other.size() > split.size() && other.containsAll(split) && (parent == null || other.size() < parent.size())) {
          parent = other;
        }
      }
      UnorderedPair<Taxon, Taxon> edge = new UnorderedPair<Taxon, Taxon>(nodes.get(split), parent == null ? reference : nodes.get(parent));
      topology.addEdge(edge);
      lengths.put(edge, splitLengths.getCount(split) / splitWeights.getCount(split));
    }
    return new UnrootedTree(topology, lengths);
  }

  /** The tree of the heaviest state, or null before any. */
  public RootedTree getMode() {
    return mode;
  }
}
