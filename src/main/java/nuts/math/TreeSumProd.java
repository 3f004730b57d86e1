/*
 * Runs sum-product (inside-outside) message passing over a tree-shaped graphical model given as a
 * GMFct, yielding the log partition function, vertex and edge posteriors, and log messages for
 * subtrees. The constructor hangs the graph's tree under an extra root with a single state,
 * indexes nodes in pre-order and fills parent and child pointers. It then runs the inside pass
 * bottom-up, the outside pass top-down, and derives scaling factors and logZ; every later query
 * only reads these arrays. Each message vector is normalized to sum to one and its sum kept as a
 * scale, so products stay in range and the logs of the scales add up to logZ.
 */
package nuts.math;

import fig.basic.Pair;

import hmm.Param;
import hmm.ParamUtils;
import hmm.RescaledBaumWelch;

import java.util.List;
import java.util.Random;

import nuts.util.CollUtils;
import nuts.util.Indexer;
import nuts.util.MathUtils;
import nuts.util.Tree;

public final class TreeSumProd<V extends Comparable<V>> {

    /**
     * Source of all node and edge potentials; read during the passes and by logMessage.
     */
    private final GMFct<V> potentials;
    /**
     * Always 0: the unlabeled wrapper node is the first node in pre-order, so it gets index 0.
     */
    private final int root;

    /**
     * Counts the synthetic root too, so every array has one slot more than the graph has vertices.
     */
    private final int nVars;
    private final int[] parentPtrs;
    private final int[][] childrenPtrs;
    // TODO: not sure the class handles states correctly
    // tree-node -> tree-state
    private final double[][] inside, outside;
    /**
     * The sums that normalize divided out of each inside and outside vector.
     */
    private final double[] insideScale, outsideScale;
    private final Indexer<V> indexer;
    /**
     * Per-node factor, filled top-down after both passes, that rescales the normalized product in
     * _edgePosterior.
     */
    private final double[] scalingFactor;
    private double _logZ;

    /**
     * Runs one TreeSumProd per piece returned by GMFctUtils.split, because each instance needs a
     * single tree, and copies every edge and vertex posterior of each piece into one table over
     * the whole graph and domain.
     */
    public static <V extends Comparable<V>> TabularGMFct<V> computeMoments(
            GMFct<V> potentials) {
        List<GMFct<V>> ccDecomp = GMFctUtils.split(potentials);
        final TabularGMFct<V> result = new TabularGMFct<V>(
                potentials.graph(), GMFctUtils.domain(potentials));

        for (GMFct<V> ccPot : ccDecomp) {
            final GMFct<V> cMoments = new TreeSumProd(ccPot).moments();
            GMFctUtils.visit(
                    cMoments,
                    new CliqueVisitor<V>() {

                        @Override
                        public void visitEdge(V n1, V n2, int s1, int s2) {
                            result.set(n1, n2, s1, s2, cMoments.get(n1, n2, s1, s2));
                        }

                        @Override
                        public void visitVertex(V n, int s) {
                            result.set(n, s, cMoments.get(n, s));
                        }
                    });
        }
        return result;
    }

    /**
     * The synthetic root has exactly one state, so a top-level node's sums over parent states run
     * over state 0 only.
     */
    private int nStates(int node) {
        if (node == root) {
            return 1;
        }
        return potentials.nStates(indexer.i2o(node));
    }

    public int nVars() {
        return nVars;
    }

    // TODO member/class for computed vals
    @SuppressWarnings("LeakingThisInConstructor")
    public TreeSumProd(GMFct<V> potentials) {
        GMFctUtils.checkIsPotential(potentials);
        this.potentials = potentials;
        this.indexer = new Indexer<V>();
        Tree<V> tree = new Tree<V>();
        // The new unlabeled Tree becomes the synthetic root and the converted graph its only
        // child.
        tree.getChildren().add(Graphs.toTree(potentials.graph()));
        nVars = tree.getPostOrderTraversal().size();
        parentPtrs = new int[nVars()];
        childrenPtrs = new int[nVars()][];
        root = 0;
        inside = new double[nVars()][];
        outside = new double[nVars()][];
        insideScale = new double[nVars()];
        outsideScale = new double[nVars()];
        scalingFactor = new double[nVars()];
        // Pointers must exist before ensureDPEntries, which walks childrenPtrs and parentPtrs.
        init(tree);
        ensureDPEntries();
    }

    private void init(Tree<V> tree) {
        index(tree);
        parentPtrs(tree);
        childrenPtrs(tree);
    }

    private double edgePosterior(V _i, int x, int z) {
        int i = indexer.o2i(_i);
        return _edgePosterior(i, x, z);
    }

    /**
     * Returns a TabularGMFct built from a view whose get calls answer from the stored DP arrays;
     * graph and state counts come from the original potentials.
     */
    public TabularGMFct<V> moments() {
        return new TabularGMFct<V>(new GMFct<V>() {
            @Override
            public double get(V n1, V n2, int s1, int s2) {
                int n1Code = indexer.o2i(n1);
                int n2Code = indexer.o2i(n2);
                // Decides which endpoint is the child: if n2's parent is not n1, n1 is taken as
                // the child with state s1; otherwise n2 is, and the states are swapped so
                // _edgePosterior always gets (child, child state, parent state).
                if (n1Code != root && parentPtrs[n2Code] != n1Code) {
                    return _edgePosterior(n1Code, s1, s2);
                }
                return _edgePosterior(n2Code, s2, s1);
            }

            @Override
            public double get(V n, int s) {
                return vertexPosterior(n, s);
            }

            @Override
            public Graph<V> graph() {
                return potentials.graph();
            }

            @Override
            public int nStates(V node) {
                return potentials.nStates(node);
            }
        });
    }

    /**
     * Multiplies the child's subtree message at x, the outside message at parent state z and the
     * factor pot joining them; scalingFactor and insideScale undo the normalizations. The root has
     * no parent edge, so it throws.
     */
    private double _edgePosterior(int i, int x, int z) {
        if (i == root) {
            throw new RuntimeException();
        }
        return inside(i, x) * outside(i, z) * pot(i, x, z)
                * scalingFactor(i) * insideScale[i];
    }

    /**
     * The root's one inside entry was normalized to 1; other nodes sum the edge posterior over
     * every parent state.
     */
    private double _vertexPosterior(int i, int x) {
        if (i == root) {
            return inside(root, x);
        }
        double result = 0;
        for (int z = 0; z < nStates(parentPtrs[i]); z++) {
            result += _edgePosterior(i, x, z);
        }
        return result;
    }

    public double vertexPosterior(V _i, int x) {
        int i = indexer.o2i(_i);
        return _vertexPosterior(i, x);
    }

    /**
     * Pre-order numbering puts each parent before its children and the wrapper at index 0.
     */
    private void index(Tree<V> tree) {
        for (Tree<V> node : tree.getPreOrderTraversal()) {
            indexer.addToIndex(node.getLabel());
        }
    }

    /**
     * Combines the node's own potential with the edge potential to its parent, skipping the edge
     * when the parent is the synthetic root, which has no graph edge; thus each vertex and edge
     * factor enters exactly once.
     */
    private double pot(int node, int stateAtNode, int stateAtParentOfNode) {
        if (node == root) {
            throw new RuntimeException();
        }
        double result = potentials.get(indexer.i2o(node), stateAtNode);
        int parent = parentPtrs[node];
        if (parent != root) {
            result *= potentials.get(indexer.i2o(node), indexer.i2o(parent), stateAtNode, stateAtParentOfNode);
        }
        return result;
    }

    private void childrenPtrs(Tree<V> tree) {
        int[] current = new int[tree.getChildren().size()];
        childrenPtrs[indexer.o2i(tree.getLabel())] = current;
        for (int i = 0; i < tree.getChildren().size(); i++) {
            Tree<V> child = tree.getChildren().get(i);
            current[i] = indexer.o2i(child.getLabel());
            childrenPtrs(child);
        }
    }

    private void parentPtrs(Tree<V> root) {
        // Sentinel for the root; never used as an index, since every caller handles the root
        // before reading its parent.
        parentPtrs[indexer.o2i(root.getLabel())] = -1000;
        _parentPtrs(root, null);
    }

    private void _parentPtrs(Tree<V> tree, V parent) {
        V current = tree.getLabel();
        if (parent != null) {
            parentPtrs[indexer.o2i(current)] = indexer.o2i(parent);
        }
        for (Tree<V> child : tree.getChildren()) {
            _parentPtrs(child, current);
        }
    }

    private double scalingFactor(int p) {
        return scalingFactor[p];
    }

    /**
     * Runs top-down after both passes: the root's factor is the inverse of its inside scale, and
     * each child multiplies its parent's factor by outsideScale / insideScale of itself.
     */
    private void ensureScalingFactors() {
        scalingFactor[root] = 1.0 / insideScale[root];
        for(int childPtr: childrenPtrs[root])
            ensureScalingFactors(childPtr);
    }
        
    private void ensureScalingFactors(int currentPtr) {
        scalingFactor[currentPtr] = scalingFactor[parentPtrs[currentPtr]] *
                outsideScale[currentPtr] / insideScale[currentPtr];
        for(int childPtr: childrenPtrs[currentPtr])
            ensureScalingFactors(childPtr);
    }
            

    public double logZ() {
        return _logZ;
    }

    /**
     * Z is the root's unnormalized single inside value; because its normalized entry is 1, it
     * unwinds to the product of every node's insideScale, so logs are summed to avoid overflow.
     */
    private double computeLogZ() {
        double result = 0;
        for (int v = 0; v < nVars(); v++) {
            result += Math.log(insideScale[v]);
        }
        return result;
    }

    private double inside(int v, int s) {
        return inside[v][s];
    }

    private double outside(int v, int s) {
        // Outside vectors are sized by the parent's state count, so s is a state of the parent;
        // the root has no outside vector.
        if (s >= outside[v].length) {
            throw new RuntimeException();
        }
        return outside[v][s];
    }

    // state is at subtreeRoot
    public double logMessage(int state, V subtreeRoot, V nbhrOutsideTree) {
        int subtreeRootIdx = indexer.o2i(subtreeRoot);
        int nbhrOutsideTreeIdx = indexer.o2i(nbhrOutsideTree);
        // If the neighbour is the parent, the side is exactly the subtree below subtreeRoot.
        if (parentPtrs[subtreeRootIdx] == nbhrOutsideTreeIdx) {
            return _insideSubTreeLogZ(subtreeRoot, subtreeRootIdx, state);
        } else {
            // Otherwise the neighbour is a child: the joint weight with subtreeRoot at state and
            // the child at state 0 is divided by the child's subtree weight and the edge
            // potential, leaving subtreeRoot's side; the state-0 values must be nonzero for the
            // logs.
            return logZ()
                    + Math.log(_edgePosterior(nbhrOutsideTreeIdx, 0, state))
                    - _insideSubTreeLogZ(nbhrOutsideTree, nbhrOutsideTreeIdx, 0)
                    - Math.log(potentials.get(subtreeRoot, nbhrOutsideTree, state, 0));
        }
    }
    
    /**
     * Log of the summed weight of all configurations with node fixed at state.
     */
    public double logZ(V node, int state) {
        return logZ() + Math.log(vertexPosterior(node, state));
    }

    /**
     * inside excludes the node's own potential, which pot only adds one level up, so it is added
     * here along with the subtree's scales.
     */
    private double _insideSubTreeLogZ(V subtreeRoot, int subtreeRootIdx,
            int state) {
        return Math.log(inside(subtreeRootIdx, state)) + _insideSubTreeLogZ(subtreeRootIdx) + Math.log(potentials.get(subtreeRoot, state));
    }

    /**
     * Sums log insideScale over the whole subtree, recursing through childrenPtrs.
     */
    private double _insideSubTreeLogZ(int subtreeRootIdx) {
        double result = Math.log(insideScale[subtreeRootIdx]);
        for (int child : childrenPtrs[subtreeRootIdx]) {
            result += _insideSubTreeLogZ(child);
        }
        return result;
    }
    
        /**
         * Inside must precede outside, since outside reads siblings' inside vectors; scaling
         * factors need both scales, and logZ needs all inside scales.
         */
        private void ensureDPEntries() {
            ensureInsideEntries(root);
            ensureOutsideEntries(root);
            ensureScalingFactors();
            _logZ = computeLogZ();
        }
        
    /**
     * Post-order: every child's inside vector is ready before its parent's is computed.
     */
    private void ensureInsideEntries(int node) {
        for (int child : childrenPtrs[node]) {
            ensureInsideEntries(child);
        }
        computeDPEntry(node, true);
    }

    /**
     * Pre-order: a node's outside reads its parent's outside, so parents go first.
     */
    private void ensureOutsideEntries(int node) {
        computeDPEntry(node, false);
        for (int child : childrenPtrs[node]) {
            ensureOutsideEntries(child);
        }
    }

    private void computeDPEntry(int v, boolean isInside) {
        if (!isInside && v == root) {
            return;
        }
        // Outside vectors are indexed by the parent's state, hence the parent's state count.
        int nStates = isInside ? nStates(v) : nStates(parentPtrs[v]);
        double[] result = new double[nStates];
        for (int s = 0; s < nStates; s++) {
            result[s] = isInside ? computeInside(v, s) : computeOutside(v, s);
        }
        double norm = normalize(result);
        if (isInside) {
            inside[v] = result;
            insideScale[v] = norm;
        } else {
            outside[v] = result;
            outsideScale[v] = norm;
        }
    }

    /**
     * Divides in place by the total and returns it, e.g. {2, 6} becomes {0.25, 0.75} and 8 is
     * returned; a zero total throws.
     */
    public static double normalize(double[] data) {
        double sum = 0;
        for (double x : data) {
            sum += x;
        }
        if (sum == 0) {
            throw new RuntimeException();
        }
        for (int i = 0; i < data.length; i++) {
            data[i] /= sum;
        }
        return sum;
    }

    /**
     * Product over children of the message each sends up given this node's state x. For a leaf the
     * empty product is 1 for every state, so with 3 states normalize gives 1/3 each and an
     * insideScale of 3.
     */
    private double computeInside(int i, int x) {
        double prod = 1;
        for (int j : childrenPtrs[i]) {
            double sum = 0;
            for (int y = 0; y < nStates(j); y++) {
                sum += pot(j, y, x) * inside(j, y);
            }
            prod *= sum;
        }
        return prod;
    }

    /**
     * Message into parent p given p's state x from everything outside i's subtree: the part above
     * p through p's own outside vector, times each sibling's upward message.
     */
    private double computeOutside(int i, int x) {
        if (i == root) {
            throw new RuntimeException();
        }
        int p = parentPtrs[i];
        double prod = 1;
        // A parent that is the synthetic root has nothing above it and no outside vector.
        if (p != root) {
            int g = parentPtrs[p];
            double sum = 0;
            for (int z = 0; z < nStates(g); z++) {
                sum += pot(p, x, z) * outside(p, z);
            }
            prod *= sum;
        }
        for (int j : childrenPtrs[p]) {
            if (j == i) {
                continue;
            }
            double sum = 0;
            for (int y = 0; y < nStates(j); y++) {
                sum += pot(j, y, x)
                        * inside(j, y);
            }
            prod *= sum;
        }
        return prod;
    }

    /**
     * For every ordered pair of neighbours, joins the two sides' log messages across their edge
     * potential and sums over both states; each total must match Z via MathUtils.checkClose.
     */
    public static <V extends Comparable<V>> void testLogSubTree(TreeSumProd<V> tsp) {
        double Z = Math.exp(tsp.logZ());
        GMFct<V> pots = tsp.potentials;
        Graph<V> g = pots.graph();
        for (V vertex : g.vertexSet()) {
            for (V other : g.nbrs(vertex)) {
                double sum = 0;
                for (int sver = 0; sver < pots.nStates(vertex); sver++) {
                    for (int soth = 0; soth < pots.nStates(other); soth++) {
                        sum += pots.get(vertex, other, sver, soth) * Math.exp(tsp.logMessage(sver, vertex, other) + tsp.logMessage(soth, other, vertex));
                    }
                }
                MathUtils.checkClose(sum, Z);
            }
        }
        System.out.println("Tested log sub tree successfully");
    }

    /**
     * Runs the checks on two small chains, then builds an HMM with a fixed seed and compares logZ
     * and pairwise posteriors against RescaledBaumWelch.
     */
    public static void main(String[] args) {
        double[][] _pot = {
            {1, 1},
            {1, 1},};
        Graph<Integer> chain = Graphs.chainGraph(4);
        CollUtils.cnstMap(chain.vertexSet(), 2);
        GMFct<Integer> pot = new GMFctUtils.SimpleGraphFct(_pot, chain);
        TreeSumProd<Integer> tsp = new TreeSumProd<Integer>(pot);
        System.out.println("log z=" + tsp.logZ());
        System.out.println("subt log z(1,0)=" + tsp.logMessage(0, 2, 1));
        System.out.println("subt log z(0,1)=" + tsp.logMessage(0, 1, 2));
        testLogSubTree(tsp);
        testCorresp();
        double[][] _pot1 = {
            {2, 1},
            {1, 1},};
        Graph<Integer> chain1 = Graphs.chainGraph(3);
        GMFct<Integer> pot1 = new GMFctUtils.SimpleGraphFct<Integer>(_pot1, chain1);
        TreeSumProd<Integer> tsp1 = new TreeSumProd<Integer>(pot1);
        test(tsp1);
        testLogSubTree(tsp1);
        System.out.println("Testing HMM...");
        Random rand = new Random(2);
        int stateSize = 2;
        Param params = ParamUtils.randomUniParam(rand, 2, stateSize);
        int length = 3;
        Pair<List<Integer>, List<Integer>> pair = ParamUtils.generateStateObservations(rand, params, length);
        HmmAdaptor hmmA = new HmmAdaptor(params, pair.getSecond());
        TreeSumProd<Integer> tsp2 = new TreeSumProd(hmmA);
        testLogSubTree(tsp2);
        RescaledBaumWelch e = new RescaledBaumWelch();
        e.compute(pair.getSecond(), params);
        System.out.println("NEW:" + Math.exp(tsp2.logZ()));
        System.out.println("OLD:" + Math.exp(e.logll()));
        GMFct<Integer> newPost = tsp2.moments();
        // Compares each two-node posterior from RescaledBaumWelch with the moments table at states
        // (j, k), printing a mismatch beyond 1.e-6.
        for (int i = 0; i < length - 1; i++) {
            for (int j = 0; j < 2; j++) {
                for (int k = 0; k < 2; k++) {
                    double oldV = e.twoNodesPosterior(i)[j][k];
                    double newV1 = newPost.get(i, i + 1, k, j);
                    double newV2 = newPost.get(i, i + 1, j, k);
                    if (!MathUtils.close(oldV, newV2, 1.e-6)) {
                        System.err.println("" + oldV + " not close to " + newV1 + " (other is " + newV2 + ")");
                    }
                }
            }
            System.err.println("---");
        }
    }

    /**
     * Runs the constructor on a 10-vertex chain with potential table mu.
     */
    private static void testCorresp() {
        int n = 2;
        double[][] mu = {
            {1, 2},
            {2, 1},};
        double[][] direction = {
            {1, 0},
            {0, 0}
        };
        Graph<Integer> chain = Graphs.chainGraph(10);
        TreeSumProd<Integer> tsp = new TreeSumProd(new GMFctUtils.SimpleGraphFct(mu, chain));
        System.out.println("---");
    }

    /**
     * Checks that each non-root node's edge posteriors sum to 1 and that summing them over either
     * endpoint's states gives that endpoint's vertex posterior.
     */
    public static <V extends Comparable<V>> void test(TreeSumProd<V> tsp) {
        // normalization
        for (int node = 0; node < tsp.nVars(); node++) {
            if (node == tsp.root) {
                continue;
            }
            V v = tsp.indexer.i2o(node);
            int p = tsp.parentPtrs[node];
            double sum = 0;
            for (int x = 0; x < tsp.nStates(node); x++) {
                for (int y = 0; y < tsp.nStates(p); y++) {
                    sum += tsp.edgePosterior(v, x, y);
                }
            }
            if (!MathUtils.close(1, sum)) {
                System.err.println("Bad norm: " + sum);
            }
        }
        System.out.println("Normalization of post... " + "PASSED");

        // local consistency
        for (int node = 0; node < tsp.nVars(); node++) {
            if (node == tsp.root) {
                continue;
            }
            int p = tsp.parentPtrs[node];
            V v = tsp.indexer.i2o(node);
            V w = tsp.indexer.i2o(p);
            for (int x = 0; x < tsp.nStates(node); x++) {
                double sum = 0;
                for (int y = 0; y < tsp.nStates(p); y++) {
                    sum += tsp.edgePosterior(v, x, y);
                }
                if (!MathUtils.close(tsp.vertexPosterior(v, x), sum)) {
                    System.err.println("" + sum + "," + tsp.vertexPosterior(v, x));
                }
            }
            for (int x = 0; x < tsp.nStates(p); x++) {
                double sum = 0;
                for (int y = 0; y < tsp.nStates(node); y++) {
                    sum += tsp.edgePosterior(v, y, x);
                }
                if (!MathUtils.close(tsp.vertexPosterior(w, x), sum)) {
                    System.err.println("" + sum + "," + tsp.vertexPosterior(w, x));
                }
            }
        }
        System.out.println("Local consistency... " + "PASSED");
    }

    /**
     * Exposes an HMM parameter set and an observation sequence as a chain
     * shaped {@code GMFct}.
     */
    public static final class HmmAdaptor implements GMFct<Integer> {

        /**
         * Transition, emission and initial probabilities used by get.
         */
        private final Param hmmParam;
        private final List<Integer> observations;
        private final Integer root;

        public HmmAdaptor(Param hmmParam, List<Integer> observations) {
            this.hmmParam = hmmParam;
            this.observations = observations;
            this.root = 0;
        }

        /**
         * Builds the chain 0, 1, ..., n-1 for n observations, each node the single child of the
         * one before; with one or no observations it is just node 0.
         */
        public Tree<Integer> getChain() {
            Tree<Integer> result = new Tree<Integer>(root);
            Tree<Integer> current = result;
            while (current.getLabel() < observations.size() - 1) {
                Tree<Integer> child = new Tree<Integer>(current.getLabel() + 1);
                current.getChildren().add(child);
                current = current.getChildren().get(0);
            }
            return result;
        }

        @Override
        public int nStates(Integer v) {
            return hmmParam.nStates();
        }

        @Override
        public double get(Integer n1, Integer n2, int s1, int s2) {
            int stateAtNode, stateAtParentOfNode;
            if (n1 < n2) {
                stateAtNode = s2;
                stateAtParentOfNode = s1;
            } else if (n1 > n2) {
                stateAtNode = s1;
                stateAtParentOfNode = s2;
            } else {
                throw new RuntimeException();
            }
            return hmmParam.transMtx.p(stateAtParentOfNode, stateAtNode);
        }

        @Override
        public double get(Integer n, int s) {
            double result = hmmParam.emiMtx.p(s, observations.get(n));
            if (n.equals(root)) {
                result *= hmmParam.initVec.p(s);
            }
            return result;
        }

        @Override
        public Graph<Integer> graph() {
            // A new HashGraph is built from the chain on each call.
            return new HashGraph(getChain());
        }
    }
}
