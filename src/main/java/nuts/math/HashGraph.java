package nuts.math;

import fig.basic.UnorderedPair;

import java.util.Set;

import nuts.util.Tree;

/**
 * Graph built once from a vertex and an edge set, or from the parent-child links of a tree.
 */
public class HashGraph<V> extends MutableGraph<V> {
    private static final long serialVersionUID = 1L;

    public HashGraph(Set<V> vertices, Set<UnorderedPair<V, V>> edges) {
        for (V v : vertices) {
            addVertex(v);
        }
        for (UnorderedPair<V, V> edge : edges) {
            addEdge(edge);
        }
    }

    public HashGraph(Tree<V> tree) {
        addTree(tree);
    }

    private void addTree(Tree<V> tree) {
        addVertex(tree.getLabel());
        for (Tree<V> child : tree.getChildren()) {
            addEdge(tree.getLabel(), child.getLabel());
            addTree(child);
        }
    }
}
