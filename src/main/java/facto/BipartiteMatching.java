/*
 * Exact inference over perfect matchings of an N by N weight table, plus builders for factors used
 * in message passing. The constructor enumerates every permutation and multiplies the entry each
 * row picks to get that permutation's weight. It sums these weights into the partition function
 * and adds each weight to the cells it uses, then divides to get match marginals. Each factor
 * builder returns a Factor whose gradient maps packed natural parameters to expected statistics:
 * one by a row-wise softmax, the other by tree sum-product on an N-node chain through
 * computePartFct. Static helpers make random or smoothed potential tables, and main times exact
 * inference for sizes 0 to 11.
 */
package facto;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import nuts.math.GMFct;
import nuts.math.GMFctUtils;
import nuts.math.Graph;
import nuts.math.Graphs;
import nuts.math.Permutations;
import nuts.math.TabularGMFct;
import nuts.math.TreeSumProd;
import nuts.util.CoordinatesPacker;

public class BipartiteMatching {

	/**
	 * Holds the caller's array itself, not a copy, so later writes to that array show up here.
	 */
	public final double[][] potential;
	/**
	 * Sum over all permutations of the product of potential[i][perm[i]]; for N=2 with
	 * [[a,b],[c,d]] it is a*d + b*c.
	 */
	public final double partitionFct;
	/**
	 * posteriors[i][j] is the weight of all permutations sending row i to column j, divided by the
	 * partition function.
	 */
	public final double[][] posteriors;
	public final int N;
	
	public BipartiteMatching(double[][] potentials) {
		this.potential = potentials;
		this.N = potentials.length;
		this.posteriors = new double[N][N];
		double sum = 0;
		// Work grows as N! times N, which is why main stops at size 11.
		for (int[] perm : Permutations.permutations(N)) {
			double prod = 1;
			for (int i = 0; i<perm.length; i++)
				prod *= potentials[i][perm[i]];
			sum += prod;
			
			// Update posteriors
			for (int i = 0; i<perm.length; i++)
				posteriors[i][perm[i]] += prod;
		}
		// If every permutation has weight zero, sum is zero and the division below fills
		// posteriors with NaN.
		this.partitionFct = sum;

		// Rescale posteriors
		for (int i = 0; i<N; i++) for (int j = 0; j<N; j++) posteriors[i][j] /= sum;
	}

	/**
	 * Entries are uniform in [0, 1) divided by temperature, so a lower temperature widens their
	 * range.
	 */
	public static double[][] randomPotentials(Random rand, int N, double temperature) {
		double[][] result = new double[N][N];
		for (int i = 0; i<N; i++) for (int j = 0; j<N; j++) result[i][j] = rand.nextDouble() / temperature;
		return result;
	}
	
	/**
	 * Each entry is independently 1 with probability prOfOne, otherwise 0.
	 */
	public static double[][] randomBinaryPotentials(Random rand, int N, double prOfOne) {
		double[][] result = new double[N][N];
		for (int i = 0; i<N; i++) for (int j = 0; j<N; j++) result[i][j] = rand.nextDouble() < prOfOne ? 1 : 0;
		return result;
	}

	/**
	 * Returns a new table in which exact zeros become epsilon; ori is left unchanged.
	 */
	public static double[][] addEpsilon(double epsilon, double[][] ori) {
		int N = ori.length;
		double[][] result = new double[N][N];
		for (int i = 0; i<N; i++) for (int j = 0; j<N; j++) 
		if (ori[i][j] == 0.) result[i][j] = epsilon;
		else result[i][j] = ori[i][j];
		return result;
	}
	
	/**
	 * States are (row, column, flag) triples, and flip swaps which of row and column is packed
	 * first, so one builder serves both orientations.
	 */
	public static Factor getHMMFunctionFactor(final boolean flip, final CoordinatesPacker.MSCoordinatePacker cp, final int N, final double epsilon) {
		return new Factor() {

			// Scratch buffer shared by every coord2int call on this factor instance.
			int[] tmp = new int[3];
			private int coord2int(int c1,int c2, boolean previousAligned) {
				tmp[0] = flip ? c1 : c2;
				tmp[1] = flip ? c2 : c1;
				tmp[2] = previousAligned ? 1 : 0;
				return cp.coord2int(tmp);
			}
			
			public double[] gradient(double[] naturalParameters) {
				// Chain node row has one state per column, and the edge from row-1 to row scores a
				// move from column prevCol to column col.
				Graph<Integer> chain = Graphs.chainGraph(N);
				Map<Integer,Integer> domains = new HashMap<Integer,Integer>();
				for (int i = 0; i<N; i++) domains.put(i, N);
				TabularGMFct<Integer> potentials = GMFctUtils.ones(new TabularGMFct<Integer>(chain,domains));
				for (int row = 0; row<N; row++) for (int col = 0; col<N; col++) {
					// The flag-1 parameter scores a move from the column just to the left; the
					// flag-0 parameter scores the other moves.
					double prevAlignedPot = Math.exp(naturalParameters[coord2int(row, col, true)]);
					double prevUnAlignPot = Math.exp(naturalParameters[coord2int(row, col, false)]);
					// Row 0 has no predecessor, so only its unaligned weight goes on its node
					// potential.
					if (row == 0) 
						potentials.set(0, col, prevUnAlignPot);
					else 
						for (int prevCol = 0; prevCol<N; prevCol++) {
							// Example col=3: prevCol=2 gets the aligned weight, prevCol=3 gets
							// epsilon, every other prevCol gets the unaligned weight.
							if (prevCol == col-1) 
								potentials.set(row-1,row,prevCol,col,prevAlignedPot);
							else if (prevCol == col)
								potentials.set(row-1,row,prevCol,col,epsilon);
							else
								potentials.set(row-1,row,prevCol,col,prevUnAlignPot);
						}
				}
				
				GMFct<Integer> post = BipartiteMatching.computePartFct(potentials);
				
				// Length N*N*2 matches the packer's three dimensions.
				double[] result = new double[N*N*2];
				for (int row = 0; row<N; row++) for (int col = 0; col<N; col++) {
					int alignedIndex = coord2int(row, col, true);
					int unAlignIndex = coord2int(row, col, false);

					if (row == 0)
						result[unAlignIndex] = post.get(row, col);
					else {
						// The aligned moment is the single edge marginal from the left column, and
						// the unaligned moment sums all other columns except the same one, which
						// counts toward neither.
						for (int prevCol = 0; prevCol<N; prevCol++) {
							double current = post.get(row-1, row, prevCol, col);
							if (prevCol == col-1)
								result[alignedIndex] = current;
							else if (prevCol == col)
								/* nothing */;
							else
								result[unAlignIndex] += current;
						}
					}

					// The aligned slot is never filled for row 0 or col 0, so it ends as epsilon
					// there.
					if (result[alignedIndex] == 0.) result[alignedIndex] = epsilon;
					if (result[unAlignIndex] == 0.) result[unAlignIndex] = epsilon;
				}
				return result;
			}

			public double entropy(double[] naturalParameters) {
				throw new RuntimeException();
			}
			
		};
	}
	
	
	/**
	 * Rewrites potentials in place, then runs tree sum-product. A node with exactly one infinite
	 * state is clamped to that state (it becomes 1, the others 0), and a node with more than one
	 * throws. Infinite edge entries become 1. Returns the marginals from TreeSumProd.
	 */
	public static GMFct<Integer> computePartFct(TabularGMFct<Integer> potentials) {

		// Replace infinite potentials
		for (Integer node : potentials.graph().vertexSet()) {
			
			// Restrict node domain
			Set<Integer> infties = new HashSet<Integer>();
			for (int s = 0; s<potentials.nStates(node); s++) {
				if (potentials.get(node, s) == Double.POSITIVE_INFINITY) 
					infties.add(s);
			}
			if (infties.size() == 1) {
				int index = infties.iterator().next();
				potentials.set(node, index, 1.);
				for (int s2 = 0; s2<potentials.nStates(node); s2++) 
					if (index != s2)
						potentials.set(node, s2, 0.);
			} else if (infties.size() > 1) {
				throw new RuntimeException();
			}
			
			// Each edge is reached from both endpoints, and setting an entry to 1 twice changes
			// nothing.
			for (Integer node2 : potentials.graph().nbrs(node)) {
				// Restrict edge potential
				for (int s = 0; s<potentials.nStates(node); s++) {
					for (int s2 = 0; s2<potentials.nStates(node2); s2++) {
						if (potentials.get(node, node2,s,s2) == Double.POSITIVE_INFINITY) 
							potentials.set(node, node2, s, s2, 1.);
					}
				}
			}
		}

		// Use TreeSumProd to compute stuffs
		TreeSumProd<Integer> tsp = new TreeSumProd<Integer>(potentials);
		// When logZ is NaN or infinite, prints the nonzero edge entries of links node to node+1
		// for node 0 to 5, then throws, so no moments are returned.
		if (Double.isNaN(tsp.logZ()) || Double.isInfinite(tsp.logZ())) {
			CoordinatesPacker subpack = new CoordinatesPacker(6);
			for (int node = 0; node<6; node++) {
				System.out.println("node " + node + " -> " + (node+1));
				for (int s1 = 0; s1<potentials.nStates(node); s1++) 
					for (int s2 = 0; s2<potentials.nStates(node+1); s2++)  {
						if (potentials.get(node,node+1,s1,s2) != 0.) {
							int[] c1 = subpack.int2coord(s1);
							int[] c2 = subpack.int2coord(s2);
							System.out.println(Arrays.toString(c1) + " -> " + Arrays.toString(c2) + " : " + potentials.get(node, node+1, s1,s2));
						}
					}
			}
			throw new RuntimeException();
		}
		return tsp.moments();
	}
	
	/**
	 * The gradient normalises exp of the parameters within each row. Example: row parameters ln 1
	 * and ln 3 give 0.25 and 0.75. flip chooses which packed coordinate acts as row.
	 */
	public static Factor getFunctionFactor(final boolean flip, final CoordinatesPacker cp, final int N) {
		return new Factor() {
			
			int[] tmp = new int[2];
			private int coord2int(int c1,int c2) {
				tmp[0] = flip ? c1 : c2;
				tmp[1] = flip ? c2 : c1;
				return cp.coord2int(tmp);
			}
			
			public double[] gradient(double[] naturalParameters) {
				double[] result = new double[naturalParameters.length];
				// Throws unless there are exactly N*N parameters.
				if (N*N != result.length) throw new RuntimeException();
				for (int row = 0; row<N; row++) {
					double sum = 0.;
					for (int col = 0; col<N; col++)
						sum += Math.exp(naturalParameters[coord2int(row,col)]);
					for (int col = 0; col<N; col++)
						result[coord2int(row,col)] = Math.exp(naturalParameters[coord2int(row,col)]) / sum;
				}
				return result;
			}
			
			public double entropy(double[] naturalParameters) {
				throw new RuntimeException();
			}

		};
	}
	
	/**
	 * Fixed seed makes runs repeatable; time is wall-clock milliseconds per size.
	 */
	public static void main(String[] args) {
		Random rand = new Random(1);
		for (int i= 0; i<12; i++) {
			double[][] pots = randomPotentials(rand,i,1.);
			long time = System.currentTimeMillis();
			BipartiteMatching abm = new BipartiteMatching(pots);
			System.out.println("Size=" + i);
			System.out.println("Time=" + (System.currentTimeMillis() - time));
			System.out.println("Partition fct=" + abm.partitionFct);
			System.out.println("Posteriors=" + Arrays.deepToString(abm.posteriors));
		}
	}
	
}
