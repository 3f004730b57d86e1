package nuts.math;

/**
 * Pairwise graphical model: one non-negative table per vertex and per edge of graph(). An edge
 * entry is the same whichever way the edge is asked: get(n1,n2,s1,s2) == get(n2,n1,s2,s1).
 */
public interface GMFct<V> {
    public double get(V n1, V n2, int s1, int s2);

    public double get(V n, int s);

    public Graph<V> graph();

    public int nStates(V node);
}
