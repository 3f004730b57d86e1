/*
 * Builds a random binary tree over the taxa of an indexer and turns it into tree-shaped factors
 * for sum-product over phonemes. sampleDiscreteTree repeatedly joins two randomly chosen subtrees
 * under a new parent with a geometric branch length until one root remains. getDefaultGMFct gives
 * every node the full phoneme domain, puts a uniform prior on the root and puts
 * PhyloCognateInference.P on each parent-child edge. addData attaches observed sequences to the
 * leaves, found by taxon.
 */
package pellenia;

import fig.basic.Indexer;
import fig.basic.LogInfo;

import goblin.Taxon;

import java.util.List;
import java.util.Map;
import java.util.Random;

import nuts.math.GMFctUtils;
import nuts.math.TabularGMFct;
import nuts.util.CollUtils;

public class CognateTree {

  private CognateTreeNode root;
  private Map<Taxon, CognateTreeNode> leaves;

  /**
   * Shared by all trees: it is built from the first tree constructed with a root and reused by
   * every later one.
   */
  public static CognateTreeGraph graph;
  
  public CognateTree() {

  }
  
  public CognateTree(CognateTreeNode root, Map<Taxon, CognateTreeNode> leaves) {
    this.root = root;
    this.leaves = leaves;

    if (graph == null) {
      graph = CognateTreeGraph.constructFullGraph(root);
    }
  }

  public TabularGMFct<CognateTreeNode> getDefaultGMFct() {
    int B = PhyloCognateInference.phonemeIndexer.size();
    List<CognateTreeNode> preorder = CollUtils.list();
    CognateTreeNode.preorderTraversal(root, preorder);
    Map<CognateTreeNode, Integer> domain = CollUtils.map();
    for (CognateTreeNode node : preorder) {
      domain.put(node, B);
    }
    TabularGMFct<CognateTreeNode> fct = GMFctUtils.ones(graph, domain);

    // fill in root node (prior)
    double prior = (double) 1 / B;
    for (int s = 0; s < B; s++) {
      fct.set(root, s, prior);
    }
    
    // fill in edges
    setEdgePotentials(root, fct);

    return fct;
  }

  /**
   * Recurses in preorder so each parent-child edge below node receives the transition table once.
   */
  private void setEdgePotentials(CognateTreeNode node, TabularGMFct<CognateTreeNode> fct) {
    CognateTreeNode leftChild = node.getLeft();
    if (leftChild != null) {
      setEdgePotentialsHelper(node, leftChild, fct);
      setEdgePotentials(leftChild, fct);
    }
    CognateTreeNode rightChild = node.getRight();
    if (rightChild != null) {
      setEdgePotentialsHelper(node, rightChild, fct);
      setEdgePotentials(rightChild, fct);
    }
    
  }
  
  private void setEdgePotentialsHelper(CognateTreeNode parent, CognateTreeNode child, 
      TabularGMFct<CognateTreeNode> fct) {
    
    for (int s1 = 0; s1 < fct.nStates(parent); s1++) {
      for (int s2 = 0; s2 < fct.nStates(child); s2++) {
        fct.set(parent, child, s1, s2, PhyloCognateInference.P[s1][s2]);
      }
    }
  }

  public int getNumLeaves() {
    return leaves.size();
  }

  public void addData(String gloss, List<CognateData> data) {
    for (CognateData datum : data) {
      LogInfo.logsForce(datum.getTaxon() + ":" + datum.getSequence());
      // A datum whose taxon is not a leaf of this tree gives null here and a NullPointerException
      // on the next line.
      CognateTreeNode node = leaves.get(datum.getTaxon());
      node.addData(gloss, datum);
    }
  }

  public CognateTreeNode getNode(Taxon taxon) {
    return leaves.get(taxon);
  }

  public static CognateTree sampleDiscreteTree(Random rand, Indexer<Taxon> languageIndexer, double branchParam) {
    List<CognateTreeNode> nodes = createNodes(languageIndexer);

    Map<Taxon, CognateTreeNode> leaves = CollUtils.map();
    for (CognateTreeNode node : nodes) {
      leaves.put(node.getTaxon(), node);
    }

    int N = nodes.size();
    // Each pass removes two subtrees and adds their parent, so the list shrinks by one and N
    // equals its size at the check; n taxa give n - 1 merges, e.g. 4 taxa need 3.
    while (N > 1) {
      int left = rand.nextInt(N);
      CognateTreeNode leftNode = nodes.remove(left);

      // Refreshed after the first removal so the second index ranges over the subtrees still in
      // the list.
      N = nodes.size();
      int right = rand.nextInt(N);
      CognateTreeNode rightNode = nodes.remove(right);

      int branchLength = sampleGeometric(rand, branchParam);
      CognateTreeNode parent = new CognateTreeNode(leftNode, rightNode, branchLength);
      nodes.add(parent);

      leftNode.setParent(parent);
      rightNode.setParent(parent);
    }

    // An indexer with no taxa leaves the list empty and this get throws.
    CognateTreeNode root = nodes.get(0);
    return new CognateTree(root, leaves);
  }

  public static CognateTree nni(Random rand, CognateTree current) {
    
    CognateTree newTree = new CognateTree();
    
    // nearest neighbor interchange
    List<CognateTreeNode> internalNodes = CollUtils.list();

    // construct preorder list of internal nodes
    preorderInternalNodes(current.root.getLeft(), internalNodes);
    // The left subtree's internal nodes come first, so indices below this size lie left of the
    // root.
    int leftSubTreeSize = internalNodes.size();
    
    preorderInternalNodes(current.root.getRight(), internalNodes);
    
    // uniformly sample an edge (excluding pendant edges)
    int sampledIndex = rand.nextInt(internalNodes.size());
    
    // get neighbors of both ends of the sampled edge
    CognateTreeNode node1 = internalNodes.get(sampledIndex);
    CognateTreeNode[] nbrs1 = new CognateTreeNode[] {node1.getLeft(), node1.getRight()};
    // The root is not in the list, so node1 always has a parent and the sampled edge joins the
    // two.
    CognateTreeNode node2 = node1.getParentNode();
    CognateTreeNode[] nbrs2 = new CognateTreeNode[2];
    
    // An edge into the root is joined with the root's other edge, so node2 moves to the root's
    // other child.
    if (node2 == current.root) {
      if (sampledIndex < leftSubTreeSize) {
        node2 = node2.getRight();
      } else {
        node2 = node2.getLeft();
      }
      nbrs2[0] = node2.getLeft();
      nbrs2[1] = node2.getRight();
    } else {
      nbrs2[0] = node2.getParentNode();
      if (node2.getLeft() == node1) {
        nbrs2[1] = node2.getRight();
      } else {
        nbrs2[1] = node2.getLeft();
      }
    }
   
    if (node1 == node2) throw new RuntimeException();
    
    // pick a neighbor of each node
    int index1 = rand.nextInt(2);
    int index2 = rand.nextInt(2);
    
    CognateTreeNode nbr1 = nbrs1[index1];
    CognateTreeNode nbr2 = nbrs2[index2];
    
    
    
    return newTree;
  }
  
  private static void preorderInternalNodes(CognateTreeNode node,
      List<CognateTreeNode> nodes) {
    if (node.isLeaf()) {
      return;
    } else {
      nodes.add(node);
      preorderInternalNodes(node.getLeft(), nodes);
      preorderInternalNodes(node.getRight(), nodes);
    }
  }

  private static List<CognateTreeNode> createNodes(Indexer<Taxon> languageIndexer) {
    List<CognateTreeNode> nodes = CollUtils.list();
    for (int l = 0; l < languageIndexer.size(); l++) {
      CognateTreeNode node = new CognateTreeNode(languageIndexer.getObject(l));
      nodes.add(node);
    }
    return nodes;
  }

  // sample branch length from geometric distribution (>= 1)
  public static int sampleGeometric(Random rand, double p) {
    // Counts draws until one is at or above p, so P(k) = p^(k-1)(1-p); e.g. p = 0.5 gives mean 2,
    // and p >= 1 never stops.
    double w = rand.nextDouble();
    int counter = 1;
    while (w < p) {
      w = rand.nextDouble();
      counter += 1;
    }
    return counter;
  }

  private static String preorder(CognateTreeNode node, List<CognateTreeNode> nodes) {
    nodes.add(node);

    String str = node.getTaxon().toString();
    if (!node.isLeaf()) {
      str += "( ";
      str += preorder(node.getLeft(), nodes);
      str += ", ";
      str += preorder(node.getRight(), nodes);
      str += " )";
    }

    return str;
  }

  @Override
  public String toString() {
    // The root taxon of a merged tree already spells the whole topology as nested pairs.
    return root.getTaxon().toString();
  }
}
