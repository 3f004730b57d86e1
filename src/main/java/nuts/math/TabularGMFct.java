/*
 * Stores a graphical-model function as arrays: one array per vertex indexed by state, and one
 * matrix per edge indexed by the states of its two ends. The main constructor allocates
 * zero-filled tables sized from the per-vertex state counts. The copy constructor reuses it with
 * other's graph and domain, then copies other's value for each vertex state and edge state pair
 * passed to the visitor. Edge reads and writes first look for the orientation the matrix was
 * stored under, and otherwise swap both the endpoints and the state indices.
 */
package nuts.math;

import fig.basic.UnorderedPair;

import java.util.HashMap;
import java.util.Map;

/**
 * GMFct kept in explicit tables, all entries 0 at first. Each edge table is stored in one
 * orientation and read transposed from the other.
 */
public class TabularGMFct<V> implements GMFct<V> {

    private final Graph<V> graph;
    private final Map<V, double[]> nodeTables = new HashMap<V, double[]>();
    private final Map<V, Map<V, double[][]>> edgeTables = new HashMap<V, Map<V, double[][]>>();

    public TabularGMFct(Graph<V> graph, Map<V, Integer> nStatesPerVertex) {
        this.graph = graph;
        for (V v : graph.vertexSet()) {
            nodeTables.put(v, new double[nStatesPerVertex.get(v)]);
            edgeTables.put(v, new HashMap<V, double[][]>());
        }
        // Each edge's matrix is stored under its first endpoint only, sized as the first
        // endpoint's states by the second's.
        for (UnorderedPair<V, V> edge : Graphs.edgeSet(graph)) {
            edgeTables.get(edge.getFirst()).put(edge.getSecond(),
                    new double[nStatesPerVertex.get(edge.getFirst())][nStatesPerVertex.get(edge.getSecond())]);
        }
    }

    public TabularGMFct(GMFct<V> other) {
        this(other.graph(), GMFctUtils.domain(other));
        final GMFct<V> source = other;
        GMFctUtils.visit(this, new CliqueVisitor<V>() {
            @Override
            public void visitEdge(V n1, V n2, int s1, int s2) {
                set(n1, n2, s1, s2, source.get(n1, n2, s1, s2));
            }

            @Override
            public void visitVertex(V n, int s) {
                set(n, s, source.get(n, s));
            }
        });
    }

    public void set(V n, int s, double v) {
        nodeTables.get(n)[s] = v;
    }

    public void set(V n1, V n2, int s1, int s2, double v) {
        double[][] table = edgeTables.get(n1).get(n2);
        // For example, if the matrix is stored under (a, b), set(b, a, 2, 1, v) misses here and
        // writes [1][2] under a. An edge missing in both orientations throws NullPointerException.
        if (table != null) {
            table[s1][s2] = v;
        } else {
            edgeTables.get(n2).get(n1)[s2][s1] = v;
        }
    }

    public double[] get(V n) {
        // Returns the stored array itself, so writes to it change this function.
        return nodeTables.get(n);
    }

    @Override
    public double get(V n1, V n2, int s1, int s2) {
        double[][] table = edgeTables.get(n1).get(n2);
        if (table != null) {
            return table[s1][s2];
        }
        return edgeTables.get(n2).get(n1)[s2][s1];
    }

    @Override
    public double get(V n, int s) {
        return nodeTables.get(n)[s];
    }

    @Override
    public Graph<V> graph() {
        return graph;
    }

    @Override
    public int nStates(V node) {
        return nodeTables.get(node).length;
    }
}
