/*
 * Helpers for undirected graphs that read any Graph through vertexSet and nbrs, plus builders
 * (discon, chainGraph, boundedGrid, union) that fill a MutableGraph. isTree and isForest are
 * derived from connectedComponents and edgeSet. toTree needs isTree to hold, then roots a Tree by
 * breadth-first search. Grid.int2coord decodes the vertex numbers that boundedGrid assigns.
 */
package nuts.math;

import fig.basic.UnorderedPair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import nuts.util.Tree;

/**
 * Static utilities over undirected graphs.
 */
public class Graphs {

    /**
     * Each edge is in the neighbour sets of both endpoints, so it is visited twice; the set keeps
     * one entry per pair that UnorderedPair counts as equal, in first-visit order.
     */
    public static <V> Set<UnorderedPair<V, V>> edgeSet(Graph<V> g) {
        Set<UnorderedPair<V, V>> result = new LinkedHashSet<UnorderedPair<V, V>>();
        for (V v : g.vertexSet()) {
            for (V w : g.nbrs(v)) {
                result.add(new UnorderedPair<V, V>(v, w));
            }
        }
        return result;
    }

    public static <V> boolean isTree(Graph<V> g) {
        return isConnected(g) && isForest(g);
    }

    public static <V> boolean isForest(Graph<V> g) {
        // A graph with c components is a forest exactly when it has |V| - c edges; for example a
        // 4-vertex path has 1 component and 3 edges, and any extra edge makes 4 != 3.
        return edgeSet(g).size() == g.vertexSet().size() - connectedComponents(g).size();
    }

    public static <V> boolean isConnected(Graph<V> g) {
        // Uses <= 1 so that the empty graph, with no components, counts as connected.
        return connectedComponents(g).size() <= 1;
    }

    public static <V> Set<Set<V>> connectedComponents(Graph<V> g) {
        Set<Set<V>> result = new LinkedHashSet<Set<V>>();
        Set<V> seen = new HashSet<V>();
        // Each vertex not yet seen starts a breadth-first search, so components come out in the
        // order of their first vertex in vertexSet.
        for (V start : g.vertexSet()) {
            if (seen.contains(start)) {
                continue;
            }
            Set<V> component = new LinkedHashSet<V>();
            LinkedList<V> queue = new LinkedList<V>();
            queue.add(start);
            // Vertices are marked when queued, and seen.add is true only the first time, so each
            // vertex is queued once even when several neighbours reach it.
            seen.add(start);
            while (!queue.isEmpty()) {
                V v = queue.removeFirst();
                component.add(v);
                for (V w : g.nbrs(v)) {
                    if (seen.add(w)) {
                        queue.add(w);
                    }
                }
            }
            result.add(component);
        }
        return result;
    }

    public static Graph<Integer> chainGraph(int n) {
        MutableGraph<Integer> result = (MutableGraph<Integer>) discon(n);
        for (int i = 0; i + 1 < n; i++) {
            result.addEdge(i, i + 1);
        }
        return result;
    }

    public static Graph<Integer> discon(int n) {
        MutableGraph<Integer> result = new MutableGraph<Integer>();
        for (int i = 0; i < n; i++) {
            result.addVertex(i);
        }
        return result;
    }

    /**
     * The grid with side vertices along each of dim axes; vertex sum of coordinate_a * side^a, joined to its next neighbour on each axis.
     */
    public static Graph<Integer> boundedGrid(int dim, int side) {
        int size = (int) Math.pow(side, dim);
        MutableGraph<Integer> result = (MutableGraph<Integer>) discon(size);
        for (int v = 0; v < size; v++) {
            for (int stride = 1; stride < size; stride *= side) {
                // Axis a has stride side^a and coordinate (v / stride) % side; the edge to the
                // next vertex on that axis is skipped on the last coordinate. For dim 2, side 3, v
                // 5: stride 1 gives 5 % 3 = 2, so no edge; stride 3 gives (5 / 3) % 3 = 1, so edge
                // 5-8.
                if ((v / stride) % side + 1 < side) {
                    result.addEdge(v, v + stride);
                }
            }
        }
        return result;
    }

    /**
     * Draws the vertices of a two-dimensional boundedGrid as o, with - and | for the edges present.
     */
    public static String print2DGrid(Graph<Integer> g, int dim, int side) {
        StringBuilder result = new StringBuilder();
        for (int r = 0; r < side; r++) {
            for (int c = 0; c < side; c++) {
                result.append("o");
                if (c + 1 < side) {
                    // Vertex (r, c) is numbered r * side + c, as in boundedGrid with c on the
                    // stride-1 axis; a full 2 by 2 grid prints o-o, then | | , then o-o.
                    result.append(g.hasEdge(r * side + c, r * side + c + 1) ? "-" : " ");
                }
            }
            result.append("\n");
            if (r + 1 < side) {
                for (int c = 0; c < side; c++) {
                    result.append(g.hasEdge(r * side + c, (r + 1) * side + c) ? "| " : "  ");
                }
                result.append("\n");
            }
        }
        return result.toString();
    }

    public static <V> Graph<V> union(Graph<V> g1, Graph<V> g2) {
        // Copies g1, then adds g2's vertices separately so its isolated vertices survive;
        // addVertex and addEdge ignore anything already present.
        MutableGraph<V> result = new MutableGraph<V>(g1);
        for (V v : g2.vertexSet()) {
            result.addVertex(v);
        }
        for (UnorderedPair<V, V> edge : edgeSet(g2)) {
            result.addEdge(edge);
        }
        return result;
    }

    public static <V> boolean equals(Graph<V> g1, Graph<V> g2) {
        return g1.vertexSet().equals(g2.vertexSet()) && edgeSet(g1).equals(edgeSet(g2));
    }

    /**
     * Roots a tree-shaped graph at its first vertex.
     */
    public static <V> Tree<V> toTree(Graph<V> g) {
        if (!isTree(g)) {
            throw new RuntimeException("Not a tree");
        }
        V rootLabel = g.vertexSet().iterator().next();
        Tree<V> root = new Tree<V>(rootLabel);
        Set<V> seen = new HashSet<V>();
        seen.add(rootLabel);
        List<Tree<V>> queue = new ArrayList<Tree<V>>();
        queue.add(root);
        // The list doubles as the queue: children are appended while i moves forward, and the loop
        // rereads size on each pass.
        for (int i = 0; i < queue.size(); i++) {
            Tree<V> node = queue.get(i);
            for (V w : g.nbrs(node.getLabel())) {
                // seen holds every vertex already placed, so a node's parent is never added again
                // as its child.
                if (seen.add(w)) {
                    Tree<V> child = new Tree<V>(w);
                    node.getChildren().add(child);
                    queue.add(child);
                }
            }
        }
        return root;
    }

    public static class Grid {
        /**
         * Digits of code in the given base, least significant first.
         */
        public static int[] int2coord(int code, int nCoords, int base) {
            // Example: code 5, nCoords 2, base 3 gives {2, 1}; digits beyond nCoords are dropped.
            int[] result = new int[nCoords];
            for (int i = 0; i < nCoords; i++) {
                result[i] = code % base;
                code /= base;
            }
            return result;
        }
    }
}
