package pty.smc;

import goblin.Taxon;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nuts.util.Arbre;

import pty.RootedTree;
import pty.io.Dataset;
import pty.smc.models.CTMC;

/**
 * A forest of clock trees over the observed taxa, built bottom-up by merging two roots at a time.
 * Each root keeps, per site, the probability of the data below it given its character (scaled to
 * sum to one, the logs of the scales kept apart), so a merge costs one pruning step. States are
 * never changed once built.
 */
public class PartialCoalescentState implements Serializable {
  private static final long serialVersionUID = 1L;

  private final CTMC ctmc;
  private final List<Node> roots;
  private final int nMerges;
  private final double height;
  private final double logLikelihood;

  private static final class Node implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Taxon taxon;
    private final Node left, right;
    private final double height;
    private final double[][] message;
    private final double logScale;
    private final double logLikelihood;

    private Node(Taxon taxon, Node left, Node right, double height, double[][] message, double logScale, CTMC ctmc) {
      this.taxon = taxon;
      this.left = left;
      this.right = right;
      this.height = height;
      this.message = message;
      double logLikelihood = logScale;
      for (int site = 0; site < message.length; site++) {
        double[] initial = ctmc.getInitialDistribution(site);
        double sum = 0.0;
        for (int x = 0; x < initial.length; x++) {
          sum += initial[x] * message[site][x];
        }
        logLikelihood += Math.log(sum);
      }
      this.logScale = logScale;
      this.logLikelihood = logLikelihood;
    }
  }

  private PartialCoalescentState(CTMC ctmc, List<Node> roots, int nMerges, double height) {
    this.ctmc = ctmc;
    this.roots = roots;
    this.nMerges = nMerges;
    this.height = height;
    double sum = 0.0;
    for (Node root : roots) {
      sum += root.logLikelihood;
    }
    this.logLikelihood = sum;
  }

  /**
   * One single-node tree per observed taxon, at height 0.
   */
  public static PartialCoalescentState initFastState(Dataset data, CTMC ctmc) {
    List<Taxon> taxa = new ArrayList<Taxon>(data.observations().keySet());
    Collections.sort(taxa);
    List<Node> roots = new ArrayList<Node>();
    for (Taxon taxon : taxa) {
      double[][] observed = data.observations().get(taxon);
      double[][] message = new double[ctmc.nSites()][];
      double logScale = 0.0;
      for (int site = 0; site < message.length; site++) {
        message[site] = observed[site].clone();
        logScale += normalize(message[site]);
      }
      roots.add(new Node(taxon, null, null, 0.0, message, logScale, ctmc));
    }
    return new PartialCoalescentState(ctmc, Collections.unmodifiableList(roots), 0, 0.0);
  }

  /**
   * Joins roots i and j under a new root placed delta above the last merge.
   */
  PartialCoalescentState coalesce(int i, int j, double delta) {
    Node left = roots.get(i), right = roots.get(j);
    double newHeight = height + delta;
    double[][] message = new double[ctmc.nSites()][];
    double logScale = left.logScale + right.logScale;
    for (int site = 0; site < message.length; site++) {
      double[][] toLeft = ctmc.getTransitionPr(site, newHeight - left.height);
      double[][] toRight = ctmc.getTransitionPr(site, newHeight - right.height);
      message[site] = new double[toLeft.length];
      for (int x = 0; x < toLeft.length; x++) {
        double leftSum = 0.0, rightSum = 0.0;
        for (int y = 0; y < toLeft.length; y++) {
          leftSum += toLeft[x][y] * left.message[site][y];
          rightSum += toRight[x][y] * right.message[site][y];
        }
        message[site][x] = leftSum * rightSum;
      }
      logScale += normalize(message[site]);
    }
    List<Node> newRoots = new ArrayList<Node>();
    for (int r = 0; r < roots.size(); r++) {
      if (r != i && r != j) {
        newRoots.add(roots.get(r));
      }
    }
    newRoots.add(new Node(new Taxon("internal_" + nMerges), left, right, newHeight, message, logScale, ctmc));
    return new PartialCoalescentState(ctmc, Collections.unmodifiableList(newRoots), nMerges + 1, newHeight);
  }

  private static double normalize(double[] v) {
    double sum = 0.0;
    for (double x : v) {
      sum += x;
    }
    for (int i = 0; i < v.length; i++) {
      v[i] /= sum;
    }
    return Math.log(sum);
  }

  public int nRoots() {
    return roots.size();
  }

  /**
   * Sum over the roots of the log probability of the data below each.
   */
  double logLikelihood() {
    return logLikelihood;
  }

  /**
   * The tree, once all taxa are merged into one.
   */
  public RootedTree getFullCoalescentState() {
    if (roots.size() != 1) {
      throw new RuntimeException("Not fully coalesced: " + roots.size() + " roots");
    }
    Map<Taxon, Double> branchLengths = new HashMap<Taxon, Double>();
    return new RootedTree(toArbre(roots.get(0), branchLengths), branchLengths);
  }

  private static Arbre<Taxon> toArbre(Node node, Map<Taxon, Double> branchLengths) {
    List<Arbre<Taxon>> children = new ArrayList<Arbre<Taxon>>();
    for (Node child : node.left == null ? new Node[0] : new Node[] { node.left, node.right }) {
      children.add(toArbre(child, branchLengths));
      branchLengths.put(child.taxon, node.height - child.height);
    }
    return Arbre.arbre(node.taxon, children);
  }

  /**
   * Number of roots that are not a single taxon.
   */
  public int nNonTrivialRoots() {
    int result = 0;
    for (Node root : roots) {
      if (root.left != null) {
        result++;
      }
    }
    return result;
  }

  /**
   * Index of the generation that made this state by its merge: 0 for the first merge, up to
   * nTaxa - 2 for the last (-1 for the initial state).
   */
  public int generationIndex() {
    return nMerges - 1;
  }
}
