/*
 * Keeps an undirected graph as a map from each vertex to its neighbour set, with every edge stored
 * in both endpoints' sets. vertexSet and nbrs return read-only views of the live map.
 */
package nuts.math;

import fig.basic.UnorderedPair;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Undirected graph stored as adjacency sets, in insertion order.
 */
public class MutableGraph<V> implements Graph<V> {
    private static final long serialVersionUID = 1L;

    private final Map<V, Set<V>> adjacency = new LinkedHashMap<V, Set<V>>();

    public MutableGraph() {
    }

    /**
     * Each edge is met from both ends; the second addEdge changes nothing because the sets ignore
     * duplicates.
     */
    public MutableGraph(Graph<V> g) {
        for (V v : g.vertexSet()) {
            addVertex(v);
            for (V w : g.nbrs(v)) {
                addEdge(v, w);
            }
        }
    }

    public void addVertex(V v) {
        if (!adjacency.containsKey(v)) {
            adjacency.put(v, new LinkedHashSet<V>());
        }
    }

    /**
     * Missing endpoints are added first, so callers need not call addVertex; n1 == n2 stores a
     * self-loop once.
     */
    public void addEdge(V n1, V n2) {
        addVertex(n1);
        addVertex(n2);
        adjacency.get(n1).add(n2);
        adjacency.get(n2).add(n1);
    }

    public void addEdge(UnorderedPair<V, V> edge) {
        addEdge(edge.getFirst(), edge.getSecond());
    }

    /**
     * Both vertices must be present: for an unknown one get returns null and remove throws
     * NullPointerException.
     */
    public void removeEdge(V n1, V n2) {
        adjacency.get(n1).remove(n2);
        adjacency.get(n2).remove(n1);
    }

    @Override
    public Set<V> nbrs(V node) {
        // An unknown node gives null here, and unmodifiableSet then throws NullPointerException,
        // whereas hasEdge answers false.
        return Collections.unmodifiableSet(adjacency.get(node));
    }

    @Override
    public boolean hasEdge(V n1, V n2) {
        Set<V> nbrs = adjacency.get(n1);
        return nbrs != null && nbrs.contains(n2);
    }

    @Override
    public Set<V> vertexSet() {
        return Collections.unmodifiableSet(adjacency.keySet());
    }

    @Override
    public String toString() {
        return "vertices=" + vertexSet() + " edges=" + Graphs.edgeSet(this);
    }
}
