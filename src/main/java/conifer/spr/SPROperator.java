/*
 * addRegrafts pairs each non-root edge with each stem length. Each pair gets a score: the log norm
 * of the messages meeting at the new node from the parent side, the child side and the leaf.
 * regrafts and logLikelihoods are filled together, so index i in getNormalizedProbabilities or
 * sample matches getRegraft(i). Regraft.treeAfterRegraft builds the corresponding unrooted tree
 * without changing the factor graph's tree. The static helpers build the inputs: leaf factors,
 * restricted observations and a star-shaped starting tree.
 */
package conifer.spr;

import conifer.multicategories.PhylogeneticFactorGraph;

import galvavia.algo.FactorGraphSumProduct;
import galvavia.factor.UnaryFactor;

import fig.basic.NumUtils;
import fig.basic.UnorderedPair;

import goblin.Taxon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import nuts.math.MutableGraph;
import nuts.math.Sampling;
import nuts.util.Arbre;

import pty.Observations;
import pty.RootedTree;
import pty.UnrootedTree;

/**
 * Grafts a leaf onto the tree of a factor graph: each candidate puts a new node on an edge, with
 * the leaf hanging from it by a stem, and is scored by the log likelihood of the resulting tree,
 * computed from the messages of the factor graph.
 */
public class SPROperator {
  private final PhylogeneticFactorGraph factorGraph;
  /**
   * Factor of the leaf being grafted; it is sent up each stem.
   */
  private final UnaryFactor leafFactor;
  private final Taxon leaf;
  private final double[] stemLens;
  private final List<Regraft> regrafts = new ArrayList<Regraft>();
  /**
   * Parallel to regrafts; both are appended in the same step.
   */
  private final List<Double> logLikelihoods = new ArrayList<Double>();

  public SPROperator(PhylogeneticFactorGraph factorGraph, UnaryFactor leafFactor, Taxon leaf, double[] stemLens) {
    this.factorGraph = factorGraph;
    this.leafFactor = leafFactor;
    this.leaf = leaf;
    this.stemLens = stemLens;
  }

  /**
   * The model factors of the leaves of the factor graph's tree.
   */
  public static Map<Taxon, UnaryFactor> leafFactors(PhylogeneticFactorGraph factorGraph) {
    Map<Taxon, UnaryFactor> result = new HashMap<Taxon, UnaryFactor>();
    // Each leaf maps to its unary factor in the graph.
    for (Taxon leaf : factorGraph.tree.topology().leaveContents()) {
      result.put(leaf, factorGraph.getFactorGraph().getUnary(leaf));
    }
    return result;
  }

  public static Observations restrictedObservations(Observations observations, Set<Taxon> taxa) {
    final Map<Taxon, double[][]> restricted = new HashMap<Taxon, double[][]>();
    for (Taxon taxon : taxa) {
      // A taxon without observations maps to null, which PhylogeneticFactorGraph treats as
      // unobserved (a factor of ones).
      restricted.put(taxon, observations.observations().get(taxon));
    }
    return new Observations() {
      @Override
      public Map<Taxon, double[][]> observations() {
        return restricted;
      }
    };
  }

  /**
   * The taxa as the children of one root, each at distance bl.
   */
  public static RootedTree starInitialization(List<Taxon> taxa, double bl) {
    List<Arbre<Taxon>> children = new ArrayList<Arbre<Taxon>>();
    Map<Taxon, Double> lengths = new HashMap<Taxon, Double>();
    for (Taxon taxon : taxa) {
      children.add(Arbre.arbre(taxon));
      lengths.put(taxon, bl);
    }
    // Lengths are keyed by child taxon; the root has no entry.
    return new RootedTree(Arbre.arbre(new Taxon("internal_root"), children), lengths);
  }

  /**
   * Adds one candidate per edge and stem length, the new node cutting the edge at the given
   * fraction of its length from the lower end.
   */
  public void addRegrafts(double position) {
    RootedTree tree = factorGraph.tree;
    // Built and initialized on the first call, then reused.
    FactorGraphSumProduct<Taxon> sumProduct = factorGraph.getSumProductPosteriorCalculator();
    for (Arbre<Taxon> node : tree.topology().nodes()) {
      if (node.isRoot()) {
        continue;
      }
      Taxon child = node.getContents(), parent = node.getParent().getContents();
      // Example: position 0.25 and branch 2.0 give childLength 0.5 and parentLength 1.5, which
      // together restore the branch.
      double childLength = position * tree.branchLengths().get(child);
      double parentLength = tree.branchLengths().get(child) - childLength;
      // The parent's incoming messages other than the child's are carried down parentLength with
      // the parent-to-child factor.
      UnaryFactor fromParent = factorGraph.getBinaryFactor(parentLength, false)
          .marginalize(Collections.singletonList(sumProduct.distinctIncomingProduct(parent, child)));
      // The child's incoming messages other than the parent's are carried up childLength with the
      // child-to-parent factor.
      UnaryFactor fromChild = factorGraph.getBinaryFactor(childLength, true)
          .marginalize(Collections.singletonList(sumProduct.distinctIncomingProduct(child, parent)));
      for (double stem : stemLens) {
        // The leaf's factor, carried up the stem; it is recomputed for each stem length.
        UnaryFactor fromLeaf = factorGraph.getBinaryFactor(stem, true)
            .marginalize(Collections.singletonList(leafFactor));
        regrafts.add(new Regraft(parent, child, parentLength, childLength, stem));
        // The log norm of the three messages' product at the new node is the tree's log likelihood
        // with this graft.
        logLikelihoods.add(fromParent.multiply(Arrays.asList(fromChild, fromLeaf)).logNorm());
      }
    }
  }

  /**
   * Log likelihoods of the candidates.
   */
  public List<Double> getUnnormalizedPrs() {
    return logLikelihoods;
  }

  public double[] getNormalizedProbabilities() {
    double[] result = new double[logLikelihoods.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = logLikelihoods.get(i);
    }
    // Converts log likelihoods to probabilities summing to one; the array is empty if addRegrafts
    // was never called.
    NumUtils.expNormalize(result);
    return result;
  }

  public int sample(Random rand) {
    List<Double> prs = new ArrayList<Double>();
    for (double pr : getNormalizedProbabilities()) {
      prs.add(pr);
    }
    // The returned index is meant for getRegraft.
    return Sampling.sample(rand, prs);
  }

  public Regraft getRegraft(int index) {
    return regrafts.get(index);
  }

  public class Regraft {
    private final Taxon parent, child;
    private final double parentLength, childLength, stemLength;

    private Regraft(Taxon parent, Taxon child, double parentLength, double childLength, double stemLength) {
      this.parent = parent;
      this.child = child;
      this.parentLength = parentLength;
      this.childLength = childLength;
      this.stemLength = stemLength;
    }

    public UnrootedTree treeAfterRegraft() {
      UnrootedTree before = factorGraph.tree.getUnrooted();
      MutableGraph<Taxon> topology = new MutableGraph<Taxon>(before.getTopology());
      Map<UnorderedPair<Taxon, Taxon>, Double> lengths =
          new HashMap<UnorderedPair<Taxon, Taxon>, Double>(before.branchLengths);
      // The new internal node's name is derived from the grafted leaf.
      Taxon node = new Taxon("internal_" + leaf);
      // The edge parent-child becomes parent-node-child, and the stem node-leaf is added.
      topology.removeEdge(parent, child);
      lengths.remove(new UnorderedPair<Taxon, Taxon>(parent, child));
      add(topology, lengths, parent, node, parentLength);
      add(topology, lengths, node, child, childLength);
      add(topology, lengths, node, leaf, stemLength);
      return new UnrootedTree(topology, lengths);
    }
  }

  private static void add(MutableGraph<Taxon> topology, Map<UnorderedPair<Taxon, Taxon>, Double> lengths,
                          Taxon a, Taxon b, double length) {
    topology.addEdge(a, b);
    // An UnorderedPair key makes the length lookup independent of edge direction.
    lengths.put(new UnorderedPair<Taxon, Taxon>(a, b), length);
  }
}
