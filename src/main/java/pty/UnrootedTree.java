/*
 * Unrooted trees as an undirected graph of taxa with a length per edge. Rerooting walks the graph
 * from a chosen node and turns each edge into a parent-child link whose child carries the edge's
 * length. fromRooted goes the other way. topologicalNeighbors builds nearest-neighbour-interchange
 * variants on new graphs and maps without changing this tree.
 */
package pty;

import fig.basic.UnorderedPair;

import goblin.Taxon;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuts.math.Graph;
import nuts.math.MutableGraph;
import nuts.util.Arbre;

/**
 * An unrooted tree over taxa (internal nodes are taxa too), with a length per edge.
 */
public class UnrootedTree {
  private final Graph<Taxon> topology;
  /**
   * Edges are looked up by unordered pair, so (u, v) and (v, u) find the same length.
   */
  public final Map<UnorderedPair<Taxon, Taxon>, Double> branchLengths;

  public UnrootedTree(Graph<Taxon> topology, Map<UnorderedPair<Taxon, Taxon>, Double> branchLengths) {
    this.topology = topology;
    this.branchLengths = branchLengths;
  }

  public Graph<Taxon> getTopology() {
    return topology;
  }

  public RootedTree reRootAtNode(Taxon root) {
    Map<Taxon, Double> rootedLengths = new HashMap<Taxon, Double>();
    return new RootedTree(subtree(root, null, rootedLengths), rootedLengths);
  }

  /**
   * Depth-first from root with parent null at the start; the graph must be a tree, since only the
   * node just come from is skipped. The root gets no length.
   */
  private Arbre<Taxon> subtree(Taxon node, Taxon parent, Map<Taxon, Double> rootedLengths) {
    Arbre<Taxon> result = Arbre.arbre(node);
    for (Taxon nbr : topology.nbrs(node)) {
      if (!nbr.equals(parent)) {
        result.addLeaves(subtree(nbr, node, rootedLengths));
        rootedLengths.put(nbr, branchLengths.get(new UnorderedPair<Taxon, Taxon>(node, nbr)));
      }
    }
    return result;
  }

  /**
   * Picks the first node of degree two or more in vertexSet order, so a tree of one or two nodes
   * throws.
   */
  public RootedTree reRootAtArbitraryInternalNode() {
    for (Taxon node : topology.vertexSet()) {
      if (topology.nbrs(node).size() > 1) {
        return reRootAtNode(node);
      }
    }
    throw new RuntimeException("No internal node");
  }

  /**
   * The nodes of degree one, sorted.
   */
  public List<Taxon> leaves() {
    // Recomputed at each call, as are leavesSet and nTaxa.
    List<Taxon> result = new ArrayList<Taxon>();
    for (Taxon node : topology.vertexSet()) {
      if (topology.nbrs(node).size() == 1) {
        result.add(node);
      }
    }
    Collections.sort(result);
    return result;
  }

  public Set<Taxon> leavesSet() {
    return new HashSet<Taxon>(leaves());
  }

  public int nTaxa() {
    return leaves().size();
  }

  /**
   * Nearest neighbour interchanges around the edge {u, v}: the first (sorted) other neighbour of u
   * trades places with each other neighbour of v, each moved subtree keeping its branch length.
   */
  public List<UnrootedTree> topologicalNeighbors(UnorderedPair<Taxon, Taxon> edge) {
    Taxon u = edge.getFirst(), v = edge.getSecond();
    List<UnrootedTree> result = new ArrayList<UnrootedTree>();
    List<Taxon> uOthers = others(u, v);
    // A leaf u has no other neighbour, and a leaf v gives an empty loop, so either case yields an
    // empty list. With a and b beside u and c and d beside v, two trees come back: a swapped with
    // c, and a swapped with d.
    if (uOthers.isEmpty()) {
      return result;
    }
    Taxon a = uOthers.get(0);
    for (Taxon c : others(v, u)) {
      MutableGraph<Taxon> newTopology = new MutableGraph<Taxon>(topology);
      Map<UnorderedPair<Taxon, Taxon>, Double> newLengths =
          new HashMap<UnorderedPair<Taxon, Taxon>, Double>(branchLengths);
      newTopology.removeEdge(u, a);
      newTopology.removeEdge(v, c);
      newTopology.addEdge(v, a);
      newTopology.addEdge(u, c);
      // The new key is built and the old entry removed before put, so the length of {u, a} moves
      // to {v, a}.
      newLengths.put(new UnorderedPair<Taxon, Taxon>(v, a), newLengths.remove(new UnorderedPair<Taxon, Taxon>(u, a)));
      newLengths.put(new UnorderedPair<Taxon, Taxon>(u, c), newLengths.remove(new UnorderedPair<Taxon, Taxon>(v, c)));
      result.add(new UnrootedTree(newTopology, newLengths));
    }
    return result;
  }

  private List<Taxon> others(Taxon node, Taxon excluded) {
    List<Taxon> result = new ArrayList<Taxon>(topology.nbrs(node));
    result.remove(excluded);
    Collections.sort(result);
    return result;
  }

  public static UnrootedTree fromNewick(File file) {
    return fromRooted(RootedTree.Util.load(file));
  }

  /**
   * Each parent-child edge takes the child's length; a root length, if present, is dropped.
   */
  public static UnrootedTree fromRooted(RootedTree rooted) {
    MutableGraph<Taxon> topology = new MutableGraph<Taxon>();
    Map<UnorderedPair<Taxon, Taxon>, Double> branchLengths = new HashMap<UnorderedPair<Taxon, Taxon>, Double>();
    for (Arbre<Taxon> node : rooted.topology().nodes()) {
      topology.addVertex(node.getContents());
      for (Arbre<Taxon> child : node.getChildren()) {
        topology.addEdge(node.getContents(), child.getContents());
        branchLengths.put(new UnorderedPair<Taxon, Taxon>(node.getContents(), child.getContents()),
            rooted.branchLengths().get(child.getContents()));
      }
    }
    return new UnrootedTree(topology, branchLengths);
  }
}
