/*
 * A node of a binary tree. Leaves carry a taxon and per-gloss observed data. Internal nodes carry
 * two children, a branch length and a taxon composed from the children's names. Parent links are
 * set later through setParent, so nbrs and isNbr reflect the whole tree only after the building
 * code has linked both directions. Ordering and printing go through the taxon.
 */
package pellenia;

import goblin.Taxon;

import java.util.List;
import java.util.Map;
import java.util.Set;

import nuts.util.CollUtils;

public class CognateTreeNode implements Comparable<CognateTreeNode> {

  /**
   * Created only by the leaf constructor; on internal nodes it stays null.
   */
  private Map<String, CognateData> data;
  private Taxon taxon;
  private CognateTreeNode left;
  private CognateTreeNode right;
  private CognateTreeNode parent;
  private int branchLength;
  private boolean isLeaf;

  public CognateTreeNode(Taxon taxon) {
    this.data = CollUtils.map();
    this.taxon = taxon;
    isLeaf = true;
  }

  public CognateTreeNode(CognateTreeNode left, CognateTreeNode right, int branchLength) {
    this.left = left;
    this.right = right;
    this.branchLength = branchLength;

    // e.g. children named A and B give "(A, B)", so nested merges spell out the whole subtree.
    this.taxon =
        new Taxon("(" + left.getTaxon().toString() + ", " + right.getTaxon().toString() + ")");
    isLeaf = false;
  }

  public void setParent(CognateTreeNode parent) {
    this.parent = parent;
  }

  public Set<CognateTreeNode> nbrs() {
    Set<CognateTreeNode> nbrs = CollUtils.set();

    if (parent != null) {
      nbrs.add(parent);
    }
    if (left != null) {
      nbrs.add(left);
    }
    if (right != null) {
      nbrs.add(right);
    }

    return nbrs;
  }
  
  public boolean isLeaf() {
    return isLeaf;
  }

  public CognateTreeNode getParentNode() {
    return parent;
  }

  public Set<CognateTreeNode> getChildrenNodes() {
    Set<CognateTreeNode> children = CollUtils.set();

    if (left != null) {
      children.add(left);
    }
    if (right != null) {
      children.add(right);
    }

    return children;
  }

  public CognateTreeNode getLeft() {
    return left;
  }

  public CognateTreeNode getRight() {
    return right;
  }

  public void addData(String gloss, CognateData datum) {
    // Each gloss may be attached once; a second datum for the same gloss throws.
    if (data.containsKey(gloss)) {
      throw new RuntimeException();
    }
    data.put(gloss, datum);
  }

  public String getData(String gloss) {
    // A gloss with no datum yields null from the map and a NullPointerException here.
    return data.get(gloss).getSequence();
  }
  
  public double[] getLikelihood(String gloss, int pos) {
    // Only leaves hold observations, so asking an internal node throws.
    if (!isLeaf) throw new RuntimeException();
    
    return data.get(gloss).getLikelihood(pos);
  }

  public boolean isNbr(CognateTreeNode otherNode) {
    if (otherNode == null) return false;
    if (otherNode == parent || otherNode == left || otherNode == right) return true;
    else return false;
  }
  
  public Taxon getTaxon() {
    return taxon;
  }

  public static void preorderTraversal(CognateTreeNode node, List<CognateTreeNode> traversal) {
    // Visits the node, then its whole left subtree, then the right subtree.
    traversal.add(node);

    if (node.left != null) preorderTraversal(node.left, traversal);
    if (node.right != null) preorderTraversal(node.right, traversal);
  }

  @Override
  public int compareTo(CognateTreeNode o) {
    return taxon.compareTo(o.taxon);
  }
  
  @Override
  public String toString() {
    return taxon.toString();
  }
}
