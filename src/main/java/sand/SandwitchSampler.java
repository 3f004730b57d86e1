/*
 * Draws an exact joint sample of discrete states over a tree of transition kernels by refining
 * truncated bounds until each node's state is settled. The tree is flattened into index arrays of
 * kernels, parents and children. One uniform number is fixed per node, and the root is fixed at
 * state 0. Each round builds lower and upper backward bounds at a truncation size N (1, 2, 4,
 * ...), turns them into bounds on each fringe node's posterior given its parent's sampled state,
 * and accepts a state once its cumulative bounds bracket that node's uniform. Nodes that fail wait
 * for the next, tighter round, and Bounds.compute must run before any posterior-bound call.
 */
package sand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import nuts.tui.Table;
import nuts.util.Arbre;

public class SandwitchSampler {

	/**
	 * Kernel leading into each node from its parent, indexed by node number; the root's entry is
	 * null.
	 */
	private final TransitionKernel[] trans;
	private final int length;
	private final int root;
	/**
	 * Widens both acceptance tests in SampleExpander.tryExpand(int) by this amount, so a positive
	 * value lets a state be accepted before the bounds fully separate.
	 */
	private final double slack;
	private final boolean useSecondOrderBounds;

	/**
	 * Child node indices in the order Arbre.getChildren() gave them; getLegacyHMMHiddenStates
	 * relies on this order.
	 */
	private final List<Integer>[] children;
	/**
	 * Parent index per node, with -1 for the root.
	 */
	private final int[] parents;
	
	private List<Integer> children(int t) {
		return children[t];
	}

	private int parent(int t) {
		return parents[t];
	}

	/**
	 * The arrays are sized from transTree.nodes() and must exist before convert runs, because
	 * convert fills them by node position.
	 */
	public SandwitchSampler(Arbre<TransitionKernel> transTree, double slack, boolean useSecondOrderBounds) {
		this.slack = slack;
		this.length = transTree.nodes().size();
		this.trans = new TransitionKernel[length];
		this.children = new List[length];
		this.parents = new int[transTree.nodes().size()];
		this.root = convert(transTree);
		this.useSecondOrderBounds = useSecondOrderBounds;
	}

	/**
	 * Legacy: starts the tree at a 0 node
	 */
	public SandwitchSampler(TransitionKernel[] transition, ObservedEmissionKernel[] observeds, double slack, boolean useSecondOrder) {
		this(convertLegacy(transition, observeds, 0), slack, useSecondOrder);
	}

	/**
	 * Builds a chain in which level t holds transition[t] (null at level 0, which becomes the
	 * root) and has two children: first a leaf wrapping observeds[t], then level t+1. A chain of n
	 * kernels therefore yields 2n nodes; for example, n = 3 gives three chain nodes and three
	 * leaves. Mismatched array lengths throw.
	 */
	@SuppressWarnings("unchecked")
	private static Arbre<TransitionKernel> convertLegacy(TransitionKernel[] transition, ObservedEmissionKernel[] observeds, int t) {
		if (observeds.length != transition.length) throw new RuntimeException();
		TransitionKernel currentTrKernel = (t == 0) ? null : transition[t];
		ObservedEmissionKernel observedKernel = observeds[t];
		List<Arbre<TransitionKernel>> children = new ArrayList<Arbre<TransitionKernel>>();
		children.add(new Arbre<TransitionKernel>(new TransitionFromObservationKernel(observedKernel)));
		if (t+1 < transition.length) children.add(convertLegacy(transition, observeds, t+1));
		return new Arbre<TransitionKernel>(currentTrKernel, children);
	}

	/**
	 * Returns the node number of the root
	 */
	private int convert(Arbre<TransitionKernel> transTree) {
		final List<Arbre<TransitionKernel>> subtrees = transTree.nodes();
		// Identity keys give each subtree object its own index, even if two subtrees compare
		// equal.
		final Map<Arbre<TransitionKernel>, Integer> subtree2integer = new IdentityHashMap();
		for (int t = 0 ; t < subtrees.size() ; t++) {
			subtree2integer.put(subtrees.get(t), t);
		}
		// The second pass looks parent and child indices up in the complete map, so it does not
		// depend on whether nodes() lists parents before children.
		for (int t = 0 ; t < subtrees.size() ; t++) {
			Arbre<TransitionKernel> node = subtrees.get(t);
			if (node.isRoot()) {
				this.parents[t] = -1; // root
				this.trans[t] = null;
			} else {
				this.parents[t] = subtree2integer.get(node.getParent());
				this.trans[t] = node.getContents();
			}
			this.children[t] = new ArrayList<Integer>();
			for (Arbre<TransitionKernel> child : node.getChildren()) {
				this.children[t].add(subtree2integer.get(child));
			}
		}
		// The index of the whole tree is the root index.
		return subtree2integer.get(transTree);
	}

	/**
	 * Wraps an observed emission kernel as a transition kernel with a single next state.
	 */
	private static class TransitionFromObservationKernel implements TransitionKernel {
		private final ObservedEmissionKernel oek;

		private TransitionFromObservationKernel(ObservedEmissionKernel oek) {
			this.oek = oek;
		}

		@Override
		public int nCurrentStates() {
			return oek.nStates();
		}

		@Override
		public int nNextStates() {
			return 1;
		}

		@Override
		public double pr(int currentState, int nextState) {
			// Only next state 0 exists; the emission likelihood of the current state becomes the
			// transition probability, so observation leaves enter the bounds as fixed factors.
			if (nextState > 0) throw new RuntimeException();
			return oek.pr(currentState);
		}

		@Override
		public int sample(int currentState, Random rand) {
			// This class settles these single-state leaves through the bounds, which give them
			// posterior 1, and never calls this.
			throw new RuntimeException();
		}

	}

	

	public Sample sample(Random rand) {
		// One uniform per node is drawn once and reused in every round, so tighter bounds refine
		// the same decision instead of redrawing it; the root's value is unused because the Sample
		// constructor fixes the root.
		double[] uniform = uniform(rand); // uniform[t] in [0,1)
		System.out.println("Samples: " + Arrays.toString(uniform));
		Sample sample = new Sample();
		int cApproxSize = 1;
		while (! sample.isComplete()) {
			System.out.println("--- Current approx size: n=" + cApproxSize);
			// A fresh Bounds is built each round at the current truncation size; nSampled limits
			// how far down compute walks the node indices.
			Bounds bounds = createNewBounds(cApproxSize, sample.nSampled);
			bounds.compute();
			System.out.println("" + bounds);
			tryExpand(sample, bounds, uniform);
			System.out.println("Sample after trying to expand: \n" + sample);
			// The truncation doubles (1, 2, 4, 8, ...) until every node is sampled.
			cApproxSize = nextApproxSize(cApproxSize);
		}
		System.out.println("---");
		System.out.println("Final approx size: " + cApproxSize);
		return sample;
	}

	private void tryExpand(Sample sample, Bounds bounds, double[] uniforms) {
		// Re-opens every fringe node so each gets one attempt with the new bounds. Nodes expanded
		// here push their children onto the fringe as unattempted, so a whole subtree can be
		// settled within one round.
		sample.signalNewBoundComputed();
		while (sample.hasUnattemptedFringeItem()) {
			// The attempt order follows the HashMap key iteration of the fringe.
			int t = sample.attemptNextFringeItem();
			SampleExpander expander = new SampleExpander(sample, bounds, t, uniforms[t]);
			expander.tryExpand();
			System.out.println(expander.toString());
		}
	}

	/**
	 * Decides one fringe node's state from its uniform and the posterior bounds given the parent's
	 * already sampled state.
	 */
	private class SampleExpander {
		private final Sample sample;
		private final Bounds bounds;
		private final int t; // node of the variable to expand
		private final int parentNode;
		private double uniformNumber;
		private final double[] lowerBoundPartialSums;
		private final double[] upperBoundPartialSums;
		private final int previousState;

		private SampleExpander(Sample sample, Bounds bounds, int t, double uni) {
			this.uniformNumber = uni;
			this.sample = sample;
			this.bounds = bounds;
			this.t = t;
			this.parentNode = parent(t);
			this.lowerBoundPartialSums = new double[bounds.nTruncStates(t)];
			this.upperBoundPartialSums = new double[bounds.nTruncStates(t)];
			// The parent is always sampled here, because a node enters the fringe only when its
			// parent is expanded.
			this.previousState = sample.samples[parentNode];
		}

		/**
		 * These are running sums: entry s bounds the posterior probability of states 0..s at the
		 * current truncation.
		 */
		private void computePartialSums() {
			lowerBoundPartialSums[0] = bounds.postLowerBound(parentNode, previousState, t, 0);
			upperBoundPartialSums[0] = bounds.postUpperBound(parentNode, previousState, t, 0);
			for (int s = 1 ; s < bounds.nTruncStates(t) ; s++) {
				lowerBoundPartialSums[s] = lowerBoundPartialSums[s-1] + bounds.postLowerBound(parentNode, previousState, t, s);
				upperBoundPartialSums[s] = upperBoundPartialSums[s-1] + bounds.postUpperBound(parentNode, previousState, t, s);
			}
		}

		private boolean tryExpand() {
			computePartialSums();
			for (int s = 0 ; s < bounds.nTruncStates(t) ; s++) {
				if (tryExpand(s)) return true;
			}
			return false;
		}

		/**
		 * Accepts s when the uniform is at most the lower cumulative bound at s and above the
		 * upper cumulative bound of every earlier state, both widened by slack. Example with slack
		 * 0, lower sums [0.3, 0.7] and upper sums [0.4, 0.9]: u = 0.5 fails at 0 and is accepted
		 * at 1, since 0.5 > 0.4. By contrast, u = 0.35 fails at 1 because 0.35 <= 0.4, so the node
		 * waits for a larger N.
		 */
		private boolean tryExpand(int s) {
			if (this.uniformNumber > lowerBoundPartialSums[s] + slack) return false;
			for (int otherS = 0 ; otherS < s ; otherS++) {
				if (this.uniformNumber <= upperBoundPartialSums[otherS] - slack) return false;
			}
			sample.expand(t, s);
			return true;
		}
		
		@Override
		public String toString() {
			// Tabulates the per-state posterior bounds, their cumulative sums and the gaps between
			// them, for the trace printed after each attempt.
			Table result = new Table(new Table.Populator() {
				@Override
				public void populate() {
					set(0,0,"norm L");
					set(0,1,"norm U");
					set(0,2,"delta");
					set(0,3,"sum norm L");
					set(0,4,"sum norm U");
					set(0,5,"delta");
					for (int i = 0 ; i < bounds.nTruncStates(t) ; i++) {
						double postLow =  bounds.postLowerBound(parentNode, previousState, t, i);
						double postUp =  bounds.postUpperBound(parentNode, previousState, t, i);
						set(i+1, 0, postLow);
						set(i+1, 1, postUp);
						set(i+1, 2, postUp-postLow);
						set(i+1, 3, lowerBoundPartialSums[i]);
						set(i+1, 4, upperBoundPartialSums[i]);
						set(i+1, 5, upperBoundPartialSums[i]-lowerBoundPartialSums[i]);
					}
				}
			});
			result.setBorder(true);
			return "Expanding t=" + t + ", uniform: " + this.uniformNumber + "\n" + result.toString();
		}
	}

	/**
	 * Holds the evolving tree sample, and provides the methods for sharing and
	 * updating a sample.
	 * 
	 */
	public class Sample {
		/**
		 * Holds the state per node, which stays UNSAMPLED until the node is expanded.
		 */
		private final int[] samples;
		public static final int UNSAMPLED = -1;
		private int nSampled;
		/**
		 * Holds nodes whose parent is sampled but which are not yet sampled themselves; the value
		 * records whether the node was attempted under the current bounds.
		 */
		private Map<Integer, Boolean> fringe;

		private boolean isComplete() {
			return nSampled == length;
		}

		public Sample() {
			samples = new int[length];
			nSampled = 0;
			fringe = new HashMap<Integer, Boolean>();
			for (int t = 0 ; t < length ; t++) { 
				samples[t] = UNSAMPLED;
			}
			fringe.put(root, true);
			// The root is fixed at state 0 without a draw, which also puts its children on the
			// fringe.
			expand(root, 0);
		}

		/** Expands the sample at node t with state s */
		private void expand(int node, int s) {
			samples[node] = s;
			nSampled++;
			
			// update fringe
			if (! fringe.containsKey(node)) throw new RuntimeException();
			// Expanding a node that is not on the fringe throws, which keeps each node expanded
			// once and only after its parent.
			fringe.remove(node);
			for (int childNode : children(node)) {
				fringe.put(childNode, false);
			}
		}

		public boolean hasUnattemptedFringeItem() {
			for (boolean wasAttempted : fringe.values()) {
				if (! wasAttempted) return true;
			}
			return false;
		}

		/** Throws exception if no fringe nodes left */
		public int attemptNextFringeItem() {
			// Returns the first unattempted node in HashMap order and marks it attempted.
			int result = -1;
			for (int node : fringe.keySet()) {
				boolean wasAttempted = fringe.get(node);
				if (! wasAttempted) {
					result = node;
					break;
				}
			}
			if (result == -1) throw new RuntimeException();
			fringe.put(result, true);
			return result;
		}

		public void signalNewBoundComputed() {
			for (int node : fringe.keySet()) {
				fringe.put(node, false);
				// every fringe node is attempted again with the new bounds
			}
		}
		
		/**
		 * Reads back the chain states of a convertLegacy tree. It starts at the root and
		 * repeatedly follows the second child, which is the next chain level there because the
		 * observation leaf is added first. It visits length/2 chain nodes; for example, length 6
		 * gives 3 states.
		 */
		public int[] getLegacyHMMHiddenStates() {
			if (length % 2 != 0) throw new RuntimeException();
			int result[] = new int[length/2];
			int currentState = root;
			for (int i = 0 ; i < length/2 ; i++) {
				result[i] = samples[currentState];
				if (i != length/2 - 1) {
					currentState = children(currentState).get(1);
				}
			}
			return result;
		}

		@Override
		public String toString() {
			// Unsampled entries print as ?? instead of -1.
			return toArbre(root).deepToString().replaceAll("-1", "??");
		}

		public Arbre<Integer> toArbre(int node) {
			int contents = samples[node];
			List<Arbre<Integer>> children = new ArrayList<Arbre<Integer>>();
			for (int childNode : children(node)) {
				children.add(toArbre(childNode));
			}
			return new Arbre<Integer>(contents, children);
		}

	}

	private int nextApproxSize(int cSize) {
		return cSize * 2;
	}

	/**
	 * The root has no kernel leading into it, so its state count is taken from the current-state
	 * count of its first child's kernel.
	 */
	private int nStates(int t) {
		if (t == root) {
			return trans[children(t).get(0)].nCurrentStates();
		} else {
			return trans[t].nNextStates();
		}
	}

	/**
	 * L and U hold lower and upper bounds, per node and state, on the backward values: the product
	 * over children of the kernel-weighted child values, as TreeSampler.backward computes exactly.
	 * compute fills them, and the posterior-bound methods read them.
	 */
	private abstract class Bounds {
		protected final int N; // the size of the approximations
		protected final int nSampled;
		protected double[][] L;
		protected double[][] U;

		protected Bounds(int N, int nSampled) {
			this.N = N;
			this.nSampled = nSampled;
		}

		public abstract void compute();
		public abstract double postLowerBound(int currentNode, int currentState, int childNode, int childState);
		public abstract double postUpperBound(int currentNode, int currentState, int childNode, int childState);

		/** Given s < N, what is the probability of producing a state >= N */
		protected double escapePr(int t, int s1) {
			// Example: with N = 2 and next-state probabilities 0.5, 0.3 and 0.2, this returns 0.2.
			double escapePr = 1;
			for (int s2 = 0 ; s2 < nTruncStates(t) ; s2++) {
				escapePr -= trans[t].pr(s1, s2);
			}
			return escapePr;
		}

		/** Sums only over the first nTruncStates(t) next states */
		protected double transitionTruncDotProduct(int t, int s1, double[] vector) {
			double sum = 0;
			for (int s2 = 0; s2 < nTruncStates(t) ; s2++) {
			  sum += trans[t].pr(s1, s2)*vector[s2];
			}
			return sum;
		}

		protected String boundsToString(double[][] bounds) {
			Table result = new Table(new Table.Populator() {
				@Override
				public void populate() {
					set(0, 0, "s V / t ->");
					for (int t = 0 ; t < length ; t++) {
						set(0, t + 1, "" + t);
					}
					for (int t = 0 ; t < length ; t++) {
						for (int s = 0 ; s < bounds[t].length ; s++) {
							set(s+1, 0, ""+s);
							set(s+1, t+1, bounds[t][s]);
						}						
					}
				}
			});
			result.setBorder(true);
			return result.toString();
		}

		public int nTruncStates(int t) {
			// Never exceeds the node's real state count, so a node becomes exact once N reaches
			// its size.
			return Math.min(N, nStates(t));
		}
	}

	private Bounds createNewBounds(int N, int nSampled) {
		return useSecondOrderBounds ? new SecondOrderBounds(N, nSampled) : new FirstOrderBounds(N, nSampled);
	}


	/**
	 * Keeps L and U over every state of a node. Tail states of the children are summed exactly for
	 * parent states inside the truncation and bounded by Min or Max otherwise. Posterior bounds
	 * divide by dot products over all states.
	 */
	private class SecondOrderBounds extends Bounds {

		/**
		 * Per node, the smallest L and the largest U over states at or beyond the truncation, or
		 * infinity of the matching sign when there are none.
		 */
		private double[] Min, Max;

		protected SecondOrderBounds(int N, int nSampled) {
			super(N, nSampled);		
		}

		@Override
		public void compute() {
			this.L = new double[length][];
			this.U = new double[length][];
			this.Min = new double[length];
			this.Max = new double[length];
			init();

			// Walks indices downward, so each node's children need higher indices and are filled
			// first; init seeds node length-1 as a leaf.
			for (int t = length - 2; t >= nSampled - 1; t--) { // need to compute only the nodes with unsampled content
				// write the recurrence relations
				computeLU(t, L, Min);
				computeLU(t, U, Max);			
				// Compute the bound normalizing constant
				Min[t] = computeExtr(t, L, false); 
				Max[t] = computeExtr(t, U, true); 
			}
		}

		private void init() {
			// Initialize L_T, U_T: first quantity to compute to start the ball rolling
			for (int t = 0 ; t < length ; t ++) {
				this.L[t] = new double[nStates(t)];
				this.U[t] = new double[nStates(t)];
			}
			for (int s = 0; s < nStates(length-1) ; s++){
				this.L[length-1][s] = 1;
				this.U[length-1][s] = 1;
			}
			//Now we compute min and max C^*_T
			Min[length-1] = computeExtr(length-1, this.L, false);
			Max[length-1] = computeExtr(length-1, this.U, true);
		}

		/**
		 * For each state s of currentNode, multiplies over the children the kernel-weighted sum of
		 * each child's LU values. A state inside the parent's truncation adds the exact tail sum.
		 * A state beyond it adds the escape mass times the child's tail extreme, skipped when that
		 * extreme is infinite because the child has no tail. A single-state child sets the product
		 * to its likelihood pr(s, 0).
		 */
		private void computeLU(int currentNode, double[][] LU, double[] Extr) {
			for (int s = 0 ; s < nStates(currentNode) ; s++) {
				double product = 1;
				for (int childNode : children(currentNode)) {
					if (nStates(childNode) == 1) {
						product = trans[childNode].pr(s, 0);
						
					} else {
					
						double sum = transitionTruncDotProduct(childNode, s, LU[childNode]);
						if (s < nTruncStates(currentNode)) {
							for (int y = nTruncStates(childNode) ; y < nStates(childNode) ; y++) {
								sum += trans[childNode].pr(s, y) * LU[childNode][y];
							}
						} else { // s >= N, the complement is empty set, and we can use the theoretical bound We are allowed to not do the sum
							sum += Double.isInfinite(Extr[childNode]) ? 0 : escapePr(childNode, s)*Extr[childNode];
						}
					
						product *= sum;
					}
				}
				LU[currentNode][s] = product;
				
				// The negated comparison also rejects NaN.
				if (! (LU[currentNode][s] >= 0)) {
					throw new RuntimeException("Bad LU: " + LU[currentNode][s]);
				}


			}
		}

		/** Minimum over the states beyond the truncation if useMax is false, maximum otherwise */
		private double computeExtr(int t, double[][] LU, boolean useMax) {
			// With no states beyond the truncation the loop is empty and the infinite start value
			// is returned; computeLU checks for that case.
			double extr = useMax ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
			for (int s = nTruncStates(t) ; s < nStates(t) ; s++) {
				if (useMax ? LU[t][s] > extr : LU[t][s] < extr) extr = LU[t][s];
			}
			return extr;
		}
		
		@Override
		public String toString() {
			return "L table:\n" + boundsToString(L) + "U table:\n" + boundsToString(U);
		}

		@Override
		public double postUpperBound(int currentNode, int currentState, int childNode, int childState) {
			return postUpperBound(currentNode, currentState, childNode, childState, U, L);
		}

		@Override
		public double postLowerBound(int currentNode, int currentState, int childNode, int childState) {
			// Reuses the upper-bound formula with L and U swapped: L goes in the numerator and U
			// in the normalizer.
			return postUpperBound(currentNode, currentState, childNode, childState, L, U);
		}

		/** The role of L and U are swapped here to compute the lower bound */
		public double postUpperBound(int currentNode, int currentState, int childNode, int childState, double[][] U, double[][] L) {
			if (nStates(childNode) == 1) {
				return 1;
			} else {
				// Single-state children have posterior 1. Otherwise the result is the kernel
				// probability times the child value, over the dot product of the kernel row with
				// the other table across all states.
				return (trans[childNode].pr(currentState, childState) * U[childNode][childState]) / transitionFullDotProduct(childNode, currentState, L[childNode]);
			}
		}

		protected double transitionFullDotProduct(int t, int s1, double[] vector) {
			double sum = 0;
			for (int s2 = 0; s2 < nStates(t) ; s2++) {
			  sum += trans[t].pr(s1, s2)*vector[s2];
			}
			return sum;
		}
	}

	/**
	 * Keeps L and U only for the first N states of each node and bounds the tail by the escape
	 * mass: L drops the tail, and U counts it with value 1.
	 */
	private class FirstOrderBounds extends Bounds {

		protected FirstOrderBounds(int N, int nSampled) {
			super(N, nSampled);
		}

		@Override
		public void compute() {
			// Rows have width N even when a node has fewer states; only nTruncStates entries are
			// written.
			this.U = new double[length][N];
			this.L = new double[length][N];

			init();
		
			for (int t = length - 2; t >= nSampled - 1; t--) { // need to compute only the nodes with unsampled content
				for (int s = 0 ; s < nTruncStates(t) ; s++) {
					compute(t, s);
				}
			}			
		}

		private void init() {
			// Initialize L_T, U_T: first quantity to compute to start the ball rolling
			int lastChainIndex = length - 1;
			// Node length-1 is taken as a leaf with backward value 1.
			for (int s = 0; s < nTruncStates(lastChainIndex); s++) {
				double cEmi = 1.0;
				// computing U_T
				U[lastChainIndex][s] = cEmi;			
				// computing L_T
				L[lastChainIndex][s] = cEmi; 
			}
		}

		/**
		 * A single-state child sets both bounds to its likelihood pr(s, 0). Any other child
		 * multiplies in its truncated sum, and U also adds the escape mass. Example: a truncated
		 * sum of 0.4 and an escape mass of 0.1 give factors 0.4 for L and 0.5 for U, when the
		 * child's L and U agree.
		 */
		private void compute(int currentNode, int s) {
			L[currentNode][s] = 1;
			U[currentNode][s] = 1;
			for (int childNode : children(currentNode)) {
				if (nStates(childNode) == 1) { // no sand sandwitching
					L[currentNode][s] = trans[childNode].pr(s, 0);
					U[currentNode][s] = trans[childNode].pr(s, 0);
				} else {
					L[currentNode][s] *= transitionTruncDotProduct(childNode, s, L[childNode]);
					U[currentNode][s] *= transitionTruncDotProduct(childNode, s, U[childNode]) 
							+ escapePr(childNode, s);
				}
			}
			assert L[currentNode][s] <= U[currentNode][s];
		}
		
		@Override
		public String toString() {
			return "L table:\n" + boundsToString(L) + "U table:\n" + boundsToString(U);
		}

		@Override
		public double postLowerBound(int currentNode, int currentState, int childNode, int childState) {
			if (nStates(childNode) == 1) {
				return 1;
			} else {
				// The numerator comes from L, and the normalizer is made as large as possible from
				// U plus the escape mass. Example: pr 0.5, L 0.2, a U sum of 0.6 and an escape
				// mass of 0.1 give 0.1 / 0.7, about 0.143.
				return (trans[childNode].pr(currentState, childState) * L[childNode][childState]) / (escapePr(childNode, currentState) + transitionTruncDotProduct(childNode, currentState, U[childNode]));
			}
		}

		@Override
		public double postUpperBound(int currentNode, int currentState, int childNode, int childState) {
			if (nStates(childNode) == 1) {
				return 1;
			} else {
				// The numerator comes from U over the smallest normalizer, which is the truncated
				// dot product with L.
				return (trans[childNode].pr(currentState, childState) * U[childNode][childState]) / transitionTruncDotProduct(childNode, currentState, L[childNode]);
			}
		}
	}

	/**
	 * Entry i is the uniform for node i.
	 */
	private double[] uniform(Random rand) {
		double[] result = new double[length];
		for (int i = 0 ; i < length ; i++) {
			result[i] = rand.nextDouble();
		}
		return result;
	}
}
