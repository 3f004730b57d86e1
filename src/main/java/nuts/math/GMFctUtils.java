/*
 * Static helpers over pairwise graphical models. visit walks every vertex state and then every
 * edge state pair, and ones, createIndexer and checkIsPotential each run on that walk to fill a
 * table with 1, give every parameter a key, or validate entries. entropy, split and domain read a
 * model's graph and tables directly, while readChain builds a tabular chain from a text file by
 * starting from ones and overwriting the listed entries. Edge keys for indexing and lookup are
 * both built by edgeKey, so the two always match.
 */
package nuts.math;

import fig.basic.Pair;
import fig.basic.UnorderedPair;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuts.io.IO;
import nuts.util.Indexer;

/**
 * Static utilities over pairwise graphical models.
 */
public class GMFctUtils {

    /**
     * Every vertex with each of its states, then every edge once with each pair of states.
     */
    public static <V> void visit(GMFct<V> fct, CliqueVisitor<V> visitor) {
        for (V v : fct.graph().vertexSet()) {
            for (int s = 0; s < fct.nStates(v); s++) {
                visitor.visitVertex(v, s);
            }
        }
        // For each edge the outer loop runs over the states of its first endpoint and the inner
        // over the second; an edge between a 2-state and a 3-state vertex gives 6 calls.
        for (UnorderedPair<V, V> edge : Graphs.edgeSet(fct.graph())) {
            V n1 = edge.getFirst(), n2 = edge.getSecond();
            for (int s1 = 0; s1 < fct.nStates(n1); s1++) {
                for (int s2 = 0; s2 < fct.nStates(n2); s2++) {
                    visitor.visitEdge(n1, n2, s1, s2);
                }
            }
        }
    }

    /**
     * Overwrites every entry of fct with 1.0 in place and returns the same object, so a caller can
     * then set only the entries it needs.
     */
    public static <V> TabularGMFct<V> ones(final TabularGMFct<V> fct) {
        visit(fct, new CliqueVisitor<V>() {
            @Override
            public void visitEdge(V n1, V n2, int s1, int s2) {
                fct.set(n1, n2, s1, s2, 1.0);
            }

            @Override
            public void visitVertex(V n, int s) {
                fct.set(n, s, 1.0);
            }
        });
        return fct;
    }

    public static <V> TabularGMFct<V> ones(Graph<V> graph, Map<V, Integer> nStates) {
        return ones(new TabularGMFct<V>(graph, nStates));
    }

    /**
     * Indexes each node parameter (n, s) and each edge parameter {(n1, s1), (n2, s2)}.
     */
    public static <V> Indexer<Object> createIndexer(GMFct<V> fct) {
        // One key is added for each vertex state and each edge state pair that visit reports.
        final Indexer<Object> result = new Indexer<Object>();
        visit(fct, new CliqueVisitor<V>() {
            @Override
            public void visitEdge(V n1, V n2, int s1, int s2) {
                result.addToIndex(edgeKey(n1, n2, s1, s2));
            }

            @Override
            public void visitVertex(V n, int s) {
                result.addToIndex(new Pair<V, Integer>(n, s));
            }
        });
        return result;
    }

    /**
     * Looks up the same key shape createIndexer adds, so the indexer must come from createIndexer
     * on a model holding this vertex and state.
     */
    public static <V> int getNodePotentialIndex(Indexer<Object> indexer, V n, int s) {
        return indexer.o2i(new Pair<V, Integer>(n, s));
    }

    public static <V> int getEdgePotentialIndex(Indexer<Object> indexer, V n1, V n2, int s1, int s2) {
        return indexer.o2i(edgeKey(n1, n2, s1, s2));
    }

    /**
     * The outer pair is unordered and each inner pair ties a vertex to its state.
     */
    private static <V> Object edgeKey(V n1, V n2, int s1, int s2) {
        return new UnorderedPair<Pair<V, Integer>, Pair<V, Integer>>(
                new Pair<V, Integer>(n1, s1), new Pair<V, Integer>(n2, s2));
    }

    /**
     * Entropy of the tree-structured distribution with these vertex and edge marginals.
     */
    public static <V> double entropy(GMFct<V> moments) {
        // Sums each edge's entropy and then subtracts each vertex's entropy once per neighbour
        // beyond the first. For independent uniform binary vertices on the chain 0-1-2, the edges
        // give 2 ln 4 = 4 ln 2 and the middle vertex, with two neighbours, takes away ln 2,
        // leaving 3 ln 2.
        double result = 0;
        Graph<V> g = moments.graph();
        for (UnorderedPair<V, V> edge : Graphs.edgeSet(g)) {
            V n1 = edge.getFirst(), n2 = edge.getSecond();
            for (int s1 = 0; s1 < moments.nStates(n1); s1++) {
                for (int s2 = 0; s2 < moments.nStates(n2); s2++) {
                    result -= plogp(moments.get(n1, n2, s1, s2));
                }
            }
        }
        for (V v : g.vertexSet()) {
            double h = 0;
            for (int s = 0; s < moments.nStates(v); s++) {
                h -= plogp(moments.get(v, s));
            }
            // A vertex with one neighbour adds nothing here, and an isolated vertex (zero
            // neighbours) adds its own entropy once.
            result -= (g.nbrs(v).size() - 1) * h;
        }
        return result;
    }

    private static double plogp(double p) {
        // Takes 0 log 0 as 0, so states with zero probability add nothing instead of NaN.
        return p == 0 ? 0 : p * Math.log(p);
    }

    /**
     * One view of fct per connected component, restricted to that component's subgraph.
     */
    public static <V> List<GMFct<V>> split(final GMFct<V> fct) {
        List<GMFct<V>> result = new ArrayList<GMFct<V>>();
        for (Set<V> component : Graphs.connectedComponents(fct.graph())) {
            final MutableGraph<V> sub = new MutableGraph<V>();
            for (V v : component) {
                sub.addVertex(v);
                // Neighbours of a vertex lie in its own component, so this adds only edges inside
                // the component.
                for (V w : fct.graph().nbrs(v)) {
                    sub.addEdge(v, w);
                }
            }
            // Every table lookup is delegated to fct, so later changes to fct show through; only
            // the graph differs.
            result.add(new GMFct<V>() {
                @Override
                public double get(V n1, V n2, int s1, int s2) {
                    return fct.get(n1, n2, s1, s2);
                }

                @Override
                public double get(V n, int s) {
                    return fct.get(n, s);
                }

                @Override
                public Graph<V> graph() {
                    return sub;
                }

                @Override
                public int nStates(V node) {
                    return fct.nStates(node);
                }
            });
        }
        return result;
    }

    /**
     * Maps each vertex of the graph to its number of states.
     */
    public static <V> Map<V, Integer> domain(GMFct<V> fct) {
        Map<V, Integer> result = new HashMap<V, Integer>();
        for (V v : fct.graph().vertexSet()) {
            result.put(v, fct.nStates(v));
        }
        return result;
    }

    /**
     * Throws if an entry is negative, infinite or NaN.
     */
    public static <V> void checkIsPotential(final GMFct<V> fct) {
        visit(fct, new CliqueVisitor<V>() {
            @Override
            public void visitEdge(V n1, V n2, int s1, int s2) {
                check(fct.get(n1, n2, s1, s2));
            }

            @Override
            public void visitVertex(V n, int s) {
                check(fct.get(n, s));
            }
        });
    }

    private static void check(double value) {
        // Written as !(value >= 0) so that NaN, for which every comparison is false, fails along
        // with negative values.
        if (!(value >= 0) || Double.isInfinite(value)) {
            throw new RuntimeException("Not a potential entry: " + value);
        }
    }

    /**
     * Reads a chain 0 - 1 - ... - (n-1) from lines (blank lines and lines starting with # are
     * skipped):
     * <pre>
     * node v p_0 p_1 ...            node potential of vertex v, one entry per state
     * edge v p_00 p_01 ... ; p_10 ...  potential of edge v - v+1, one row per state of v
     * </pre>
     * n is the number of node lines; an edge without a line has potential 1.
     */
    public static GMFct<Integer> readChain(File file) {
        Map<Integer, double[]> nodes = new HashMap<Integer, double[]>();
        Map<Integer, String[]> edges = new HashMap<Integer, String[]>();
        for (String line : IO.i(file)) {
            String[] tokens = line.trim().split("\\s+");
            // A blank line trims to "" and splits into a single empty token, so it is skipped here
            // before tokens[1] is read.
            if (tokens[0].isEmpty() || tokens[0].startsWith("#")) {
                continue;
            }
            // The second word is the vertex number on both kinds of line; a repeated number
            // replaces the earlier line.
            int v = Integer.parseInt(tokens[1]);
            if (tokens[0].equals("node")) {
                double[] pot = new double[tokens.length - 2];
                for (int s = 0; s < pot.length; s++) {
                    pot[s] = Double.parseDouble(tokens[s + 2]);
                }
                nodes.put(v, pot);
            } else if (tokens[0].equals("edge")) {
                // Edge lines are kept as raw words and parsed only after the table exists, which
                // needs the state counts from every node line.
                edges.put(v, tokens);
            } else {
                throw new RuntimeException("Unknown line: " + line);
            }
        }
        // Vertices are looked up by position 0 to n-1, so node lines must number them without
        // gaps.
        Graph<Integer> chain = Graphs.chainGraph(nodes.size());
        Map<Integer, Integer> nStates = new HashMap<Integer, Integer>();
        for (int v = 0; v < nodes.size(); v++) {
            nStates.put(v, nodes.get(v).length);
        }
        TabularGMFct<Integer> result = ones(chain, nStates);
        for (int v = 0; v < nodes.size(); v++) {
            for (int s = 0; s < nodes.get(v).length; s++) {
                result.set(v, s, nodes.get(v)[s]);
            }
        }
        for (Map.Entry<Integer, String[]> edge : edges.entrySet()) {
            int v = edge.getKey(), s1 = 0, s2 = 0;
            String[] tokens = edge.getValue();
            // The ';' must stand as its own word. For "edge 0 0.9 0.1 ; 0.2 0.8" this sets
            // (0,0)=0.9 and (0,1)=0.1, then the ';' moves to row 1 for (1,0)=0.2 and (1,1)=0.8.
            for (int i = 2; i < tokens.length; i++) {
                if (tokens[i].equals(";")) {
                    s1++;
                    s2 = 0;
                } else {
                    result.set(v, v + 1, s1, s2++, Double.parseDouble(tokens[i]));
                }
            }
        }
        return result;
    }

    /**
     * Every edge has the table edgePot[s1][s2] and every vertex potential 1.
     */
    public static class SimpleGraphFct<V> implements GMFct<V> {
        private final double[][] edgePot;
        private final Graph<V> graph;

        public SimpleGraphFct(double[][] edgePot, Graph<V> g) {
            this.edgePot = edgePot;
            this.graph = g;
        }

        @Override
        public double get(V n1, V n2, int s1, int s2) {
            return edgePot[s1][s2];
        }

        @Override
        public double get(V n, int s) {
            // Vertex factors are all 1, so the edge table alone shapes the model.
            return 1.0;
        }

        @Override
        public Graph<V> graph() {
            return graph;
        }

        @Override
        public int nStates(V node) {
            // Every vertex has as many states as edgePot has rows, so visit reads columns 0 to
            // that count minus one in each row.
            return edgePot.length;
        }
    }
}
