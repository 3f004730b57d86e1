/*
 * Fits a two-state binary-tree hidden Markov model with Gaussian emissions by
 * expectation-maximization, and can decode the most probable hidden states. Observations sit in a
 * heap-ordered array, so parent, child and brother are index arithmetic. Each round, ExactEStep
 * runs an inside pass up the tree and an outside pass down it, rescaling each node's messages and
 * tracking log scales. It then turns them into per-node and per-edge posteriors that SuffStat sums
 * per state. MStep converts those sums into a new switch probability, means and spreads, which the
 * next round's E-step uses. Decoding reuses the inside recursion with max in place of sum and
 * backtracks from the root.
 */
package cs281;

import fig.basic.ListUtils;
import fig.prob.Gaussian;
import fig.prob.SampleUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import nuts.io.IO;
import nuts.util.MathUtils;

public class GauHMMEM {
	/**
	 * Shared generator with a fixed seed, so trees sampled by randomState come out the same on
	 * every run.
	 */
	public static Random rand = new Random(1L);

	/**
	 * Kept unchanged so toString can print the starting point beside the latest estimate.
	 */
	private Param initialization;
	private Param currentParam;
	/**
	 * Statistics from the most recent E-step; replaced on every iteration.
	 */
	private SuffStat suffStat;
	private Observations obs;

	public static void main(String[] args) throws IOException {
		testEM();
	}

	public static void testEM() throws IOException {
		// Depth 8 keeps at most 2^8 − 1 = 255 nodes, the first 255 values of the data file.
		Observations obs = Observations.q1Obs(8);
		// Symmetric start: alpha 0.5, means −2 and 2, both spreads 2.
		Param init = Param.symInitParam(0.5, 2.0, 2.0);
		GauHMMEM em = new GauHMMEM(init, obs);
		em.compute(10);
		System.out.println(em.toString());

		State maxConf = em.maxConf();
		System.out.println(maxConf);
	}

	public GauHMMEM(Param initialization, Observations obs) {
		this.initialization = initialization;
		this.currentParam = initialization;
		this.obs = obs;
	}

	/**
	 * Runs exactly maxIters rounds with no convergence test; zero or a negative count leaves
	 * currentParam equal to the initialization.
	 */
	public void compute(int maxIters) {
		for (int iter = 0; iter < maxIters; iter++) {
			System.out.println("Iteration " + iter + " is starting.");
			compute();
		}
	}

	/**
	 * Decodes one most probable hidden-state assignment under currentParam with the max-product
	 * pass and wraps it with the observations for printing; before any compute call it decodes
	 * under the initialization.
	 */
	public State maxConf() {
		ExactEStep e = new ExactEStep();
		e.init(obs, currentParam);
		State result = new State(e.computeMaxConfiguration(), obs,
				currentParam.getNStates());
		return result;
	}

	/**
	 * One EM round: a fresh ExactEStep is initialised with the current parameters, its posteriors
	 * become suffStat, and the M-step's estimate replaces currentParam for the next round.
	 */
	private void compute() {
		// E-Step
		EStep e = new ExactEStep();
		e.init(obs, currentParam);
		suffStat = e.compute();
		// M-step
		MStep m = new MStep(suffStat);
		currentParam = m.compute();
	}

	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Init: \n" + initialization.toString());
		builder.append("Estimate: \n" + currentParam.toString());
		return builder.toString();
	}

	/**
	 * Callers must call init before compute, since init allocates the message tables that compute
	 * fills.
	 */
	public interface EStep {
		public SuffStat compute();
		public double logll();

		public void init(Observations obs, Param param);
	}

	/*****************************************************
	 * States Implementation
	 *****************************************************/

	public static class State {
		/**
		 * hiddenStates[i] is the state of node i, indexed the same heap way as obs.
		 */
		private int[] hiddenStates;
		private Observations obs;
		private int numberOfStates;

		public State(int[] hiddenStates, Observations obs, int numberOfStates) {
			this.hiddenStates = hiddenStates;
			this.obs = obs;
			this.numberOfStates = numberOfStates;
		}

		/**
		 * Samples a full tree: the root is fixed to state 0, each later node copies or flips its
		 * parent's state, then draws its observation from its state's Gaussian. Heap order
		 * guarantees a parent is set before its children.
		 */
		public static State randomState(Param param, int size) {
			// For size 3 this is 7 nodes.
			int numberOfNodes = (int) Math.pow(2, size) - 1;
			Observations obs = new Observations(numberOfNodes);
			int[] hiddenStates = new int[numberOfNodes];
			for (int nodeIndex = 0; nodeIndex < numberOfNodes; nodeIndex++) {
				if (nodeIndex == 0) {
					hiddenStates[0] = 0;
				} else {
					// The new Observations object serves here only for parent index arithmetic;
					// its data is filled as the loop goes.
					int oldState = hiddenStates[obs.parent(nodeIndex)];
					// indicate whether to stay the same or switch
					double[] prs = new double[2];
					prs[0] = param.getAlpha();
					prs[1] = 1 - prs[0];
					// Index 0, drawn with probability alpha, means switch, matching getPotential
					// where unequal states weigh alpha.
					int decision = SampleUtils.sampleMultinomial(rand, prs);

					// sample the new state
					if (decision == 0) {
						// Flips a binary state: 0 gives ((−1)(−1)+1)/2 = 1, and 1 gives
						// ((1)(−1)+1)/2 = 0.
						hiddenStates[nodeIndex] = ((2 * oldState - 1) * -1 + 1)
								/ 2;
					} else {
						hiddenStates[nodeIndex] = oldState;
					}
				}
				int currentState = hiddenStates[nodeIndex];
				double newObs = Gaussian.sample(rand,
						param.getMu(currentState), param.getSigma(currentState));
				obs.setData(nodeIndex, newObs);
			}
			// State count fixed at 2, which the flip formula already assumes.
			return new State(hiddenStates, obs, 2);
		}

		public int getNumberOfNodes() {
			return hiddenStates.length;
		}

		public boolean validState(int index) {
			return index >= 0 && index < numberOfStates;
		}

		public int getHiddenStates(int nodeIndex) {
			return hiddenStates[nodeIndex];
		}

		public void setHiddenStates(int nodeIndex, int newState) {
			// Checked only when assertions are enabled.
			assert validState(newState);
			this.hiddenStates[nodeIndex] = newState;
		}

		public Observations getObservations() {
			return obs;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			assert numberOfStates == 2;
			builder.append(aStateToString(0) + "\n");
			builder.append(aStateToString(1));
			return builder.toString();
		}

		/**
		 * Builds "x, y; " plot coordinates for each node holding requestedState, with y equal to
		 * minus the depth and x spreading each level symmetrically about 0.
		 */
		public StringBuilder aStateToString(int requestedState) {
			StringBuilder builder = new StringBuilder();
			for (int node = 0; node < obs.numberOfNodes(); node++) {
				if (this.hiddenStates[node] == requestedState) {
					int i = node + 1;
					// Depth of 1-based index i: i = 1 gives 0, i = 2 or 3 gives 1, i = 4 to 7
					// gives 2.
					double d = Math.floor(Math.log(i) / Math.log(2));
					// With n nodes, the root gives x = (1 − 1.5 + 0.5)(n+1)·8 = 0, i = 2 gives (2
					// − 3 + 0.5)(n+1)·4 = −2(n+1), and i = 3 gives +2(n+1).
					double x = (i - 3 * Math.pow(2, d - 1) + 1.0 / 2)
							* (obs.numberOfNodes() + 1) * Math.pow(2, 3 - d);
					double y = -d;
					builder.append("" + x + ", " + y + "; ");
				}
			}
			return builder;
		}
	}

	/*****************************************************
	 * Observations Implementation
	 *****************************************************/

	public static class Observations {
		/**
		 * Node values in heap order: node i has children 2i+1 and 2i+2 and parent (i+1)/2 − 1.
		 */
		private double[] data;

		public Observations(double[] inData) {
			// The array is stored as given, not copied, so later writes through either reference
			// are shared.
			this.data = inData;
		}

		public Observations(int size) {
			data = new double[size];
		}

		public static String q1ObsPath = "test/hw5-1.data";

		/**
		 * Reads one number per line and keeps at most the first 2^limitDepth − 1 values, fewer if
		 * the file is shorter; a non-numeric line ends reading with NumberFormatException.
		 */
		public static Observations q1Obs(int limitDepth) throws IOException {
			// For limitDepth 8 this is 255; for Integer.MAX_VALUE the power is infinite, the cast
			// clamps it to Integer.MAX_VALUE, and the result is effectively no limit.
			int maxNNodes = (int) Math.pow(2, limitDepth) - 1;
			List<Double> obs = new ArrayList<Double>();
			for (String line : IO.i(q1ObsPath)) {
				obs.add(Double.parseDouble(line));
			}
			double[] obsArray = new double[Math.min(obs.size(), maxNNodes)];
			for (int i = 0; i < obsArray.length && i < maxNNodes; i++) {
				obsArray[i] = obs.get(i);
			}
			return new Observations(obsArray);
		}

		public static Observations q1Obs() throws IOException {
			return q1Obs(Integer.MAX_VALUE);
		}

		public void setData(int index, double value) {
			data[index] = value;
		}

		public double getData(int index) {
			return data[index];
		}

		/**
		 * Other child of the same parent: node 5 has parent 2 and brother 6. Not meaningful for
		 * the root, whose parent index is −1.
		 */
		public int brother(int nodeIndex) {
			int parentIndex = parent(nodeIndex);
			int brotherIndex = child(parentIndex, 0);
			if (brotherIndex == nodeIndex) {
				brotherIndex = child(parentIndex, 1);
			}
			return brotherIndex;
		}

		public boolean isRoot(int node) {
			return node == 0;
		}

		public int parent(int node) {
			// Integer division: nodes 1 and 2 give 0, nodes 5 and 6 give 2, and the root gives −1.
			return (node + 1) / 2 - 1;
		}

		public boolean hasChild(int node) {
			// True only when the second child, 2·node+2, is in range, so a node whose first child
			// alone exists counts as a leaf; in full trees of 2^k − 1 nodes both children exist or
			// neither does.
			return data.length > 2 * (node + 1) + 1 - 1;
		}

		public int child(int node, int childIndex) {
			assert childIndex == 0 || childIndex == 1;
			// Node 2 gives child 5 for index 0 and child 6 for index 1.
			return 2 * (node + 1) + childIndex - 1;
		}

		public int numberOfNodes() {
			return data.length;
		}
	}

	/*****************************************************
	 * Sufficient Statistics Implementation
	 *****************************************************/

	public static class SuffStat {
		// n distinct from current node, child or parent
		private double[][] transitionSuffStat; // [parent n - 1][current n]
		private double[] sumEmissionSuffStat; // current n
		private double[] sumSqEmissionSuffStat; // current n
		private double[] NSuffStat; // current n
		private int NStates;
		private int NNodes;

		/**
		 * Collapses per-node posteriors into per-state totals; the state count comes from the
		 * width of emiPost's first row, so emiPost needs at least one node.
		 */
		public SuffStat(double[][][] transPost, double[][] emiPost,
				Observations obs) {
			NStates = emiPost[0].length;
			NNodes = obs.numberOfNodes();
			sumTransPost(transPost);
			sumEmi(emiPost, obs);
		}

		public int nStates() {
			return NStates;
		}

		/**
		 * Per state, accumulates the expected number of nodes in it, the posterior-weighted sum of
		 * observations and the weighted sum of squares; with one-hot posteriors these are plain
		 * counts and sums.
		 */
		private void sumEmi(double[][] emiPost, Observations obs) {
			sumEmissionSuffStat = new double[NStates];
			sumSqEmissionSuffStat = new double[NStates];
			NSuffStat = new double[NStates];
			for (int state = 0; state < NStates; state++) {
				for (int nodeIndex = 0; nodeIndex < NNodes; nodeIndex++) {
					NSuffStat[state] = NSuffStat[state]
							+ emiPost[nodeIndex][state];
					sumEmissionSuffStat[state] = sumEmissionSuffStat[state]
							+ emiPost[nodeIndex][state]
							* obs.getData(nodeIndex);
					sumSqEmissionSuffStat[state] = sumSqEmissionSuffStat[state]
							+ emiPost[nodeIndex][state]
							* obs.getData(nodeIndex) * obs.getData(nodeIndex);
				}
			}

		}

		/**
		 * Sums expected parent-to-child transition counts over every edge; node 0 is skipped
		 * because the root has no parent, so its transPost slice is ignored.
		 */
		private void sumTransPost(double[][][] transPost) {
			transitionSuffStat = new double[NStates][NStates];
			for (int parentState = 0; parentState < NStates; parentState++) {
				for (int currentState = 0; currentState < NStates; currentState++) {
					double sum = 0;
					for (int nodeIndex = 1; nodeIndex < NNodes; nodeIndex++) {
						sum += transPost[nodeIndex][parentState][currentState];
					}
					transitionSuffStat[parentState][currentState] = sum;
				}
			}
		}

		public double getNSuffStat(int i) {
			return NSuffStat[i];
		}

		public double getSumEmissionSuffStat(int i) {
			return sumEmissionSuffStat[i];
		}

		public double getSumSqEmissionSuffStat(int i) {
			return sumSqEmissionSuffStat[i];
		}

		public double getTransitionSuffStat(int i, int j) {
			return transitionSuffStat[i][j];
		}
	}

	/*****************************************************
	 * Param Implementation
	 *****************************************************/

	public static class Param {
		/**
		 * Probability that a child's state differs from its parent's.
		 */
		private double alpha;
		private double[] mu;
		private double[] sigma;
		/**
		 * Always 2 whatever the length of mu; the E-step sizes its tables from this.
		 */
		private int nStates = 2;

		/**
		 * Bounds are checked only with assertions enabled; the arrays are kept by reference.
		 */
		public Param(double alpha, double[] mu, double[] sigma) {
			assert alpha <= 1 && alpha >= 0;
			assert mu.length == sigma.length;
			for (int i = 0; i < sigma.length; i++) {
				assert sigma[i] > 0;
			}
			this.alpha = alpha;
			this.mu = mu;
			this.sigma = sigma;
		}

		public static Param q1Param() {
			double alpha = .1;
			double[] mu = { 1, -1 };
			double[] sigma = { 1, 1 };
			return new Param(alpha, mu, sigma);
		}

		public static Param symInitParam(double alpha, double inMu,
				double inSigma) {
			double[] mu = new double[2];
			mu[0] = -inMu;
			mu[1] = inMu;
			double[] sigma = new double[2];
			sigma[0] = inSigma;
			sigma[1] = inSigma;
			return new Param(alpha, mu, sigma);
		}

		public double getAlpha() {
			return alpha;
		}

		public double getMu(int state) {
			return mu[state];
		}

		public double getSigma(int state) {
			return sigma[state];
		}

		/**
		 * Edge weight, symmetric in its arguments, so inside's (parent, child) order and outside's
		 * (child, parent) order agree.
		 */
		public double getPotential(int state1, int state2) {
			if (state1 == state2) {
				return 1 - alpha;
			}
			return alpha;
		}

		public double getLikelihood(int state, double y) {
			// Gaussian density of y under the state's parameters, exponentiated from the log form.
			return Math.exp(Gaussian.logProb(mu[state], sigma[state], y));
		}

		public int getNStates() {
			return nStates;
		}

		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Alpha: " + getAlpha() + "\n");
			builder.append("Mu: " + Arrays.toString(mu) + "\n");
			builder.append("Sigma: " + Arrays.toString(sigma) + "\n");
			return builder.toString();
		}
	}

	/**
	 * Checks the M-step alone: samples a depth-15 tree (32767 nodes) from known parameters, builds
	 * one-hot posteriors from its true states, and prints the estimates beside the truth.
	 */
	public static void testMStep() {
		Param truth = Param.symInitParam(.05, 10, 5);
		State sample = State.randomState(truth, 15);
		int NNodes = sample.getNumberOfNodes();
		int NStates = 2;
		double[][][] transSuffStat = new double[NNodes][NStates][NStates];
		double[][] emiSuffStat = new double[NNodes][NStates];
		for (int i = 0; i < NNodes; i++) {
			int currentState = sample.getHiddenStates(i);
			if (i != 0) {
				int parent = sample.getObservations().parent(i);
				int parentState = sample.getHiddenStates(parent);
				// The root's slice stays zero, matching SuffStat skipping node 0.
				transSuffStat[i][parentState][currentState] = 1;
			}
			emiSuffStat[i][currentState] = 1.0;
		}
		SuffStat suffStat = new SuffStat(transSuffStat, emiSuffStat,
				sample.getObservations());
		MStep m = new MStep(suffStat);
		Param MLE = m.compute();
		System.out.println("Truth was : \n" + truth.toString());
		System.out.println("MLE is : \n" + MLE.toString());
	}

	/*****************************************************
	 * MStep Implementation
	 *****************************************************/

	public static class MStep {
		private SuffStat suffStat;
		private int NStates;

		public MStep(SuffStat suffStat) {
			this.suffStat = suffStat;
			NStates = this.suffStat.nStates();
		}

		/**
		 * Each estimate is a closed-form ratio of expected counts; a state with zero expected
		 * count makes mu and sigma divide by zero.
		 */
		public Param compute() {
			double alpha = computeAlpha();
			double[] mu = computeMu();
			double[] sigma = computeSigma();
			return new Param(alpha, mu, sigma);
		}

		private double[] computeSigma() {
			double[] sigma = new double[NStates];
			for (int s = 0; s < NStates; s++) {
				// Weighted second moment minus squared weighted mean: N = 2, sum = 4, sumSq = 10
				// gives 10/2 − (4/2)^2 = 1.
				sigma[s] = suffStat.getSumSqEmissionSuffStat(s)
						/ suffStat.getNSuffStat(s)
						- suffStat.getSumEmissionSuffStat(s)
						/ suffStat.getNSuffStat(s)
						* (suffStat.getSumEmissionSuffStat(s) / suffStat
								.getNSuffStat(s));
			}
			return sigma;
		}

		private double[] computeMu() {
			double[] mu = new double[NStates];
			for (int s = 0; s < NStates; s++) {
				// Weighted mean: N = 2, sum = 4 gives 2.
				mu[s] = suffStat.getSumEmissionSuffStat(s)
						/ suffStat.getNSuffStat(s);
			}
			return mu;
		}

		private double computeAlpha() {
			assert NStates == 2;
			double numberEqual = 0;
			double numberNotEqual = 0;
			for (int s1 = 0; s1 < NStates; s1++) {
				for (int s2 = 0; s2 < NStates; s2++) {
					if (s1 == s2) {
						numberEqual += suffStat.getTransitionSuffStat(s1, s2);
					} else {
						numberNotEqual += suffStat
								.getTransitionSuffStat(s1, s2);
					}
				}
			}
			// Share of expected edges whose endpoints differ: 10 switching and 90 matching give
			// 10/100 = 0.1.
			return numberNotEqual / (numberNotEqual + numberEqual);
		}
	}

	/*****************************************************
	 * ExactEStep
	 *****************************************************/

	public static class ExactEStep implements EStep {
		private Observations observations;
		private Param param;
		// constants
		private int NStates;
		private int NNodes;
		// intermediate variables
		private double[][] I; // indexed by node then state
		private double[][] M; // indexed by node then state
		/**
		 * CAM0 and CAM1 hold, per parent state, the best first and second child states found by
		 * the max-product pass; −1 at leaves.
		 */
		private int[][] CAM0; // [nodeIndex] then [state]
		private int[][] CAM1; // [nodeIndex] then [state]
		/**
		 * O[node][state] is the normalized weight of everything outside node's subtree given its
		 * state, not counting the node's own emission.
		 */
		private double[][] O;
		private double[] logScaleI; // log of factors divided out of I, per node
		private double[] logScaleO; // log of factors divided out of O, per node
		private int[] maxConfiguration; // indexed by nodeIndex

		@Override
		public SuffStat compute() {
			inside(0, false);
			outside(0);
			assert consistent();
			return normalize();
		}

		/**
		 * Requires init; the returned array is this object's own and is rewritten by a later call.
		 */
		public int[] computeMaxConfiguration() {
			inside(0, true);
			maxConf(0, -1);
			return maxConfiguration;
		}

		private double likelihood(int state, int nodeIndex) {
			return param.getLikelihood(state, observations.getData(nodeIndex));
		}

		/**
		 * At the root the state is the argmax of M times its own likelihood, replacing the −1
		 * passed in; every other node takes the state its parent's backpointer chose, then hands
		 * its own backpointers down.
		 */
		private void maxConf(int nodeIndex, int currentMaximizingState) {
			if (observations.isRoot(nodeIndex)) {
				double[] rootScores = new double[NStates];
				for (int s = 0; s < NStates; s++)
					rootScores[s] = M[nodeIndex][s] * likelihood(s, nodeIndex);
				currentMaximizingState = ListUtils.maxIndex(rootScores);
			}
			maxConfiguration[nodeIndex] = currentMaximizingState;
			if (observations.hasChild(nodeIndex)) {
				int child0 = observations.child(nodeIndex, 0);
				int child1 = observations.child(nodeIndex, 1);
				int bp0 = CAM0[nodeIndex][currentMaximizingState];
				int pb1 = CAM1[nodeIndex][currentMaximizingState];
				maxConf(child0, bp0);
				maxConf(child1, pb1);
			}
		}

		/**
		 * Bottom-up pass. In sum mode I[node][s] weighs the observations strictly below node given
		 * state s; each child's emission likelihood is folded in here at the parent, and a leaf
		 * gets 1. In Viterbi mode the same recursion takes a max and records the winning child
		 * states.
		 */
		private void inside(int nodeIndex, boolean viterbi) {
			// base case
			if (!observations.hasChild(nodeIndex)) {
				// for leaf nodes, set I or M = 1
				for (int currentState = 0; currentState < NStates; currentState++) {
					if (viterbi) {
						M[nodeIndex][currentState] = 1;
						CAM0[nodeIndex][currentState] = -1;
						CAM1[nodeIndex][currentState] = -1;
					} else {
						I[nodeIndex][currentState] = 1;
					}
				}
				return;
			}
			// get child Indices
			int childIndex0 = observations.child(nodeIndex, 0);
			int childIndex1 = observations.child(nodeIndex, 1);
			// recurse on children
			inside(childIndex0, viterbi);
			inside(childIndex1, viterbi);
			// compute inside for current node
			for (int currentState = 0; currentState < NStates; currentState++) {
				double sum = 0;
				if (viterbi) {
					M[nodeIndex][currentState] = Double.NEGATIVE_INFINITY;
				}
				for (int childState0 = 0; childState0 < NStates; childState0++) {
					for (int childState1 = 0; childState1 < NStates; childState1++) {
						double prod0 = param.getPotential(currentState,
								childState0)
								* likelihood(childState0, childIndex0);
						double prod1 = param.getPotential(currentState,
								childState1)
								* likelihood(childState1, childIndex1);
						if (viterbi) {
							prod0 *= M[childIndex0][childState0];
							prod1 *= M[childIndex1][childState1];
							double prod = prod0 * prod1;
							if (prod > M[nodeIndex][currentState]) {
								M[nodeIndex][currentState] = prod;
								CAM0[nodeIndex][currentState] = childState0;
								CAM1[nodeIndex][currentState] = childState1;
							}
						} else {
							prod0 *= I[childIndex0][childState0];
							prod1 *= I[childIndex1][childState1];
							// Terms stay positive while alpha lies strictly between 0 and 1 and no
							// density underflows.
							assert prod0 * prod1 > 0;
							sum += prod0 * prod1;
						}
					}
				}
				if (!viterbi) {
					I[nodeIndex][currentState] = sum;
				}
			}
			if (!viterbi) {
				// Rescaling keeps values from underflowing on deep trees; adding the children's
				// log scales makes logScaleI[node] the total scale of the whole subtree.
				logScaleI[nodeIndex] = Math.log(MathUtils.normalizeAndGetNorm(I[nodeIndex], false))
						+ logScaleI[childIndex0] + logScaleI[childIndex1];
			} else {
				// Scale is dropped here since only argmaxes over M are used.
				MathUtils.normalizeAndGetNorm(M[nodeIndex], false);
			}
		}


		/**
		 * Top-down pass, so a parent's O is ready before its children read it; a non-root node
		 * combines the parent's outside weight and emission with the brother's subtree, and the
		 * root gets 1.
		 */
		private void outside(int nodeIndex) {
			// base case
			if (observations.isRoot(nodeIndex)) {
				// compute for root node
				for (int currentState = 0; currentState < NStates; currentState++) {
					O[nodeIndex][currentState] = 1;
				}
			} else {
				// get parent Indices
				int parentIndex = observations.parent(nodeIndex);
				int brotherIndex = observations.brother(nodeIndex);
				// compute outside for current node
				for (int currentState = 0; currentState < NStates; currentState++) {
					double sum = 0;
					for (int parentState = 0; parentState < NStates; parentState++) {
						for (int brotherState = 0; brotherState < NStates; brotherState++) {
							double prod0 = param.getPotential(currentState,
									parentState)
									* likelihood(parentState, parentIndex)
									* O[parentIndex][parentState];
							double prod1 = param.getPotential(parentState,
									brotherState)
									* likelihood(brotherState, brotherIndex)
									* I[brotherIndex][brotherState];
							assert prod0 * prod1 > 0;
							sum += prod0 * prod1;
						}
					}
					O[nodeIndex][currentState] = sum;
				}
				// Chains the parent's outside scale and the brother's inside scale with this
				// node's own factor, so logScaleI plus logScaleO at any node restores the
				// full-tree scale.
				logScaleO[nodeIndex] = Math.log(MathUtils.normalizeAndGetNorm(O[nodeIndex], false))
						+ logScaleO[parentIndex] + logScaleI[brotherIndex];
			}
			// recurse on children
			if (observations.hasChild(nodeIndex)) {
				int childIndex0 = observations.child(nodeIndex, 0);
				int childIndex1 = observations.child(nodeIndex, 1);
				outside(childIndex0);
				outside(childIndex1);
			}
		}

		/**
		 * At every node, the sum over states of I·O·likelihood, with both log scales added back,
		 * should equal the same total data likelihood; a log difference above 1e−5 from the root
		 * fails. On success it prints that likelihood.
		 */
		private boolean consistent() {
			double norm = -1;
			for (int nodeIndex = 0; nodeIndex < NNodes; nodeIndex++) {
				double sum = 0;
				for (int state = 0; state < NStates; state++) {
					sum += I[nodeIndex][state] * O[nodeIndex][state]
							* likelihood(state, nodeIndex);
				}
				double logSum = Math.log(sum) + logScaleI[nodeIndex]
						+ logScaleO[nodeIndex];
				if (nodeIndex == 0) {
					norm = logSum;
				} else if (Math.abs(norm - logSum) > 1E-5) {
					return false;
				}
			}
			System.out.println(Math.exp(norm));
			return true;
		}

		/**
		 * For a non-root node, the (parent state, node state) weight multiplies the parent's
		 * outside weight and emission, the edge, the node's emission and inside weight, and the
		 * brother's subtree summed over its states. Dividing by the per-node total cancels every
		 * scale factor; node posteriors use O·I·likelihood, normalized the same way.
		 */
		private SuffStat normalize() {
			// Compute Transition Posterior
			double[][][] transPost = new double[NNodes][NStates][NStates];
			// Starts at 1: the root has no parent, and its slice stays zero.
			for (int currentNodeIndex = 1; currentNodeIndex < NNodes; currentNodeIndex++) {
				int parentIndex = observations.parent(currentNodeIndex);
				int brotherIndex = observations.brother(currentNodeIndex);
				double norm = 0;
				for (int currentState = 0; currentState < NStates; currentState++) {
					for (int parentState = 0; parentState < NStates; parentState++) {
						double sum = 0;
						for (int brotherState = 0; brotherState < NStates; brotherState++) {
							sum += param.getPotential(parentState, brotherState)
									* likelihood(brotherState, brotherIndex)
									* I[brotherIndex][brotherState];
						}
						transPost[currentNodeIndex][parentState][currentState] = sum
								* O[parentIndex][parentState]
								* likelihood(parentState, parentIndex)
								* param.getPotential(currentState, parentState)
								* likelihood(currentState, currentNodeIndex)
								* I[currentNodeIndex][currentState];
						norm += transPost[currentNodeIndex][parentState][currentState];
					}
				}
				for (int currentState = 0; currentState < NStates; currentState++) {
					for (int parentState = 0; parentState < NStates; parentState++) {
						transPost[currentNodeIndex][parentState][currentState] = transPost[currentNodeIndex][parentState][currentState]
								/ norm;
					}
				}
			}
			// Compute Emission Posterior
			double[][] emiPost = new double[NNodes][NStates];
			for (int currentNodeIndex = 0; currentNodeIndex < NNodes; currentNodeIndex++) {
				double norm = 0;
				for (int currentState = 0; currentState < NStates; currentState++) {
					emiPost[currentNodeIndex][currentState] = O[currentNodeIndex][currentState]
							* I[currentNodeIndex][currentState]
							* likelihood(currentState, currentNodeIndex);
					norm += emiPost[currentNodeIndex][currentState];
				}
				for (int currentState = 0; currentState < NStates; currentState++) {
					emiPost[currentNodeIndex][currentState] = emiPost[currentNodeIndex][currentState]
							/ norm;
				}
			}

			return new SuffStat(transPost, emiPost, observations);
		}

		@Override
		public void init(Observations observations, Param param) {
			this.observations = observations;
			this.param = param;
			// allocate space for I, O, M, CAM0, CAM1 and maxConfiguration
			this.I = new double[observations.numberOfNodes()][param
					.getNStates()];
			this.O = new double[observations.numberOfNodes()][param
					.getNStates()];
			this.M = new double[observations.numberOfNodes()][param
					.getNStates()];
			this.CAM0 = new int[observations.numberOfNodes()][param
					.getNStates()];
			this.CAM1 = new int[observations.numberOfNodes()][param
					.getNStates()];
			this.maxConfiguration = new int[observations.numberOfNodes()];
			this.logScaleI = new double[observations.numberOfNodes()];
			this.logScaleO = new double[observations.numberOfNodes()];
			this.NStates = param.getNStates();
			this.NNodes = observations.numberOfNodes();
		}

		@Override
		public double logll() {
			return 0;
		}
	}
}
