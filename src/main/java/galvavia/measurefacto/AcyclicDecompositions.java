/*
 * Splits a graph's edges into a list of spanning forests that together cover every edge. Each
 * round greedily builds one forest from a shuffled edge order that puts still-uncovered edges
 * first, then drops the edges it used from the set still to cover. Edge lists are sorted by
 * toString before shuffling, so a given Random seed gives the same result whatever the set
 * iteration order. Helpers build test graphs, and main prints the cover size for one random
 * 50-vertex graph.
 */
package galvavia.measurefacto;

import fig.basic.UnorderedPair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import nuts.math.Graph;
import nuts.math.Graphs;
import nuts.math.MutableGraph;
import nuts.util.CollUtils;

public class AcyclicDecompositions {
  
  /**
   * The first listed edge is always uncovered and goes into an edgeless graph. Unless that one
   * edge already fails the forest test, each round covers at least one new edge, so the loop ends.
   */
  public static <S> List<Graph<S>> randomForestCover(Graph<S> graph,
      Random rand) {
    final boolean mainGraphConnected = Graphs.isConnected(graph);
    Set<UnorderedPair<S, S>> toCover = Graphs.edgeSet(graph);
    List<Graph<S>> result = new ArrayList<Graph<S>>();
    while (!toCover.isEmpty()) {
      List<UnorderedPair<S, S>> edgesList = CollUtils.list(toCover);
      orderUsingToString(edgesList); // just to remove randomness ...
      Collections.shuffle(edgesList, rand);
      // Already-covered edges are appended after the uncovered ones, so they are only used to
      // extend the forest where uncovered edges cannot.
      Set<UnorderedPair<S, S>> alreadyCovered = Graphs.edgeSet(graph);
      alreadyCovered.removeAll(toCover);
      // It's not clear it's a good idea talk into account already covered edges
      List<UnorderedPair<S, S>> alreadyCoveredList = CollUtils.list(alreadyCovered);
      orderUsingToString(alreadyCoveredList);
      Collections.shuffle(alreadyCoveredList, rand);
      edgesList.addAll(alreadyCoveredList);
      Graph<S> current = forestSubgraph(edgesList, graph.vertexSet());
      // With a connected input every edge is offered, so the greedy forest should join all
      // vertices into one tree; otherwise this throws.
      if (mainGraphConnected && !Graphs.isTree(current)) {
        throw new RuntimeException();
      }
      result.add(current);
      toCover.removeAll(Graphs.edgeSet(current));
    }
    return result;
  }

  /**
   * Edges are tried in list order and kept only if the graph stays a forest, so earlier edges win.
   * Vertices are added first so isolated ones stay in the result.
   */
  public static <S> Graph<S> forestSubgraph(List<UnorderedPair<S, S>> edges,
      Set<S> vertexSet) {
    MutableGraph<S> result = new MutableGraph<S>();
    for (S s : vertexSet) {
      result.addVertex(s);
    }
    for (UnorderedPair<S, S> edge : edges) {
      result.addEdge(edge);
      if (!Graphs.isForest(result)) {
        result.removeEdge(edge.getFirst(), edge.getSecond());
      }
    }
    if (!Graphs.isForest(result)) {
      throw new RuntimeException();
    }
    return result;
  }

  /**
   * Sorts in place by toString. Two items with equal strings would share one TreeMap key and one
   * would be lost, so that case throws.
   */
  public static <S> void orderUsingToString(List<S> items) {
    SortedMap<String, S> map = new TreeMap<String, S>();
    for (S item : items) {
      String str = item.toString();
      if (map.containsKey(str)) {
        throw new RuntimeException();
      }
      map.put(str, item);
    }
    items.clear();
    for (String key : map.keySet()) {
      items.add(map.get(key));
    }
  }

  /**
   * Side one is 0..n-1 and side two is n..2n-1; for example, n=2 gives edges 0-2, 0-3, 1-2 and
   * 1-3.
   */
  public static Graph<Integer> completeBipart(int n) {
    MutableGraph<Integer> graph = new MutableGraph<Integer>();
    for (int i = 0; i < n; i++) {
      for (int j = n; j < 2 * n; j++) {
        graph.addEdge(i, j);
      }
    }
    return graph;
  }

  /**
   * Each of the n(n-1)/2 vertex pairs becomes an edge with probability 0.2.
   */
  public static Graph<Integer> erdos(Random rand, int n) {
    MutableGraph<Integer> graph = new MutableGraph<Integer>();
    for (int i = 0; i < n; i++) {
      for (int j = i + 1; j < n; j++) {
        if (rand.nextDouble() < .2) {
          graph.addEdge(i, j);
        }
      }
    }
    return graph;
  }

  public static void main(String[] args) {
    Random rand1 = new Random(10);
    Graph<Integer> graph = erdos(rand1, 50);
    for (int i = 0; i < 100; i++) {
      // A fresh Random(1) on each pass means all 100 runs should print the same count, which shows
      // the cover is deterministic.
      Random rand = new Random(1);
      List<Graph<Integer>> decomp = randomForestCover(graph, rand);
      System.out.println(decomp.size());
      System.out.println("_------");
    }
  }
}
