/*
 * Adapts linked CognateTreeNode objects to the Graph interface. Adjacency comes from each node's
 * parent and child links, while a taxon-keyed map supplies the vertex set. constructFullGraph
 * fills that map by preorder traversal from a root, so only nodes reachable from that root become
 * vertices.
 */
package pellenia;

import goblin.Taxon;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import nuts.math.Graph;
import nuts.util.CollUtils;

public class CognateTreeGraph implements Graph<CognateTreeNode> {

  private static final long serialVersionUID = 1L;
  private HashMap<Taxon, CognateTreeNode> nodes;

  public CognateTreeGraph() {
    nodes = CollUtils.map();
  }

  // list of neighboring sites
  @Override
  public Set<CognateTreeNode> nbrs(CognateTreeNode node) {
    return node.nbrs();
  }

  @Override
  public boolean hasEdge(CognateTreeNode node1, CognateTreeNode node2) {
    return node1.isNbr(node2);
  }

  @Override
  public Set<CognateTreeNode> vertexSet() {
    // A new set is built on each call, so callers may change it without touching the map.
    Set<CognateTreeNode> vertices = CollUtils.set();
    for (CognateTreeNode node : nodes.values()) {
      vertices.add(node);
    }
    return vertices;
  }
  
  public static CognateTreeGraph constructFullGraph(CognateTreeNode root) {
    CognateTreeGraph graph = new CognateTreeGraph();
    List<CognateTreeNode> preorder = CollUtils.list();
    CognateTreeNode.preorderTraversal(root, preorder);
    for (CognateTreeNode node : preorder) {
      graph.nodes.put(node.getTaxon(), node);
    }
    return graph;
  }

  public boolean hasNode(CognateTreeNode node) {
    return nodes.containsKey(node.getTaxon());
  }

  public void addNode(Taxon taxon, CognateTreeNode node) {
    // Keys by the node's own taxon; a node with an equal taxon replaces the earlier one.
    nodes.put(node.getTaxon(), node);
  }

}
