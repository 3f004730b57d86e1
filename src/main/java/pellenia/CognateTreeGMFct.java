/*
 * Stores node and edge potentials for a tree model, keyed by taxa rather than node objects, so
 * nodes with equal taxa share entries. Arrays are created on the first set for a node or pair and
 * sized by the phoneme count. The getters throw until that first set has happened. nStates returns
 * phonemeIndexer.size() for every node.
 */
package pellenia;

import fig.basic.UnorderedPair;

import goblin.Taxon;

import java.util.Map;

import nuts.math.GMFct;
import nuts.math.Graph;
import nuts.util.CollUtils;

public class CognateTreeGMFct implements GMFct<CognateTreeNode> {

  public static double[][] P;
  public static int NUM_PHONES;
  
  private String gloss;
  private Graph<CognateTreeNode> graph;
  
  private Map<Taxon, double[]> nodePotentials;
  private Map<UnorderedPair<Taxon, Taxon>, double[][]> edgePotentials;
  
  public CognateTreeGMFct(String gloss, Graph<CognateTreeNode> graph) {
    this.gloss = gloss;
    this.graph = graph;
    
    nodePotentials = CollUtils.map();
    edgePotentials = CollUtils.map();
  }
  
  @Override
  public double get(CognateTreeNode n1, CognateTreeNode n2, int s1, int s2) {
    // The array is read as [s1][s2], so callers should pass the nodes in the same order that set
    // used when filling it.
    UnorderedPair<Taxon, Taxon> pair = new UnorderedPair<Taxon, Taxon>(n1.getTaxon(), n2.getTaxon());
    if (!edgePotentials.containsKey(pair)) {
      throw new RuntimeException();
    }
    return edgePotentials.get(pair)[s1][s2];
  }

  @Override
  public Graph<CognateTreeNode> graph() {
    return graph;
  }

  @Override
  public int nStates(CognateTreeNode node) {
    return PhyloCognateInference.phonemeIndexer.size();
  }

  @Override
  public double get(CognateTreeNode n, int s) {
    if (!nodePotentials.containsKey(n.getTaxon())) {
      throw new RuntimeException();
    }
    return nodePotentials.get(n.getTaxon())[s];
  }
  
  public void set(CognateTreeNode n1, CognateTreeNode n2, int s1, int s2, double v) {
    UnorderedPair<Taxon, Taxon> pair = new UnorderedPair<Taxon, Taxon>(n1.getTaxon(), n2.getTaxon());
    double[][] edgePot = null;
    if (!edgePotentials.containsKey(pair)) {
      // Sized n1 by n2 on first use; since every node has the same state count, the shape does not
      // depend on argument order.
      edgePot = new double[nStates(n1)][nStates(n2)];
      edgePotentials.put(pair, edgePot);
    } else {
      edgePot = edgePotentials.get(pair);
    }
    edgePot[s1][s2] = v;
  }
  
  public void set(CognateTreeNode n, int s, double v) {
    double[] pots = null;
    if (nodePotentials.containsKey(n.getTaxon())) {
      pots = nodePotentials.get(n.getTaxon());
    } else {
      // States not yet set in a fresh array stay 0.
      pots = new double[nStates(n)];
      nodePotentials.put(n.getTaxon(), pots);
    }
    pots[s] = v;
  }
}
