package nuts.math;

import java.io.Serializable;
import java.util.Set;

/**
 * Simple undirected graph over vertices with value equality.
 */
public interface Graph<V> extends Serializable {
    public Set<V> nbrs(V node);

    public boolean hasEdge(V n1, V n2);

    public Set<V> vertexSet();
}
