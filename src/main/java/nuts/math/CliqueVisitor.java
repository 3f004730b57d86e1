package nuts.math;

/**
 * Called by GMFctUtils.visit once for every vertex state and every edge state pair.
 */
public interface CliqueVisitor<V> {
    public void visitEdge(V n1, V n2, int s1, int s2);

    public void visitVertex(V n, int s);
}
