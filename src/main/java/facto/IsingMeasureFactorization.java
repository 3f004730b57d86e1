/*
 * Estimates the log partition function of an Ising grid by covering it with forests. main prints
 * the exact value from Exact2DIsing for reference and builds edge natural parameters from a 2x2
 * table. Each iteration then samples a forest not yet in the list, wraps every forest found so far
 * as a ForestFacto, and prints the estimate after ten MFBP iterations. ForestFacto gets exact
 * moments and entropy on its forest by tree sum-product. It reads the static map and indexer,
 * which main must assign before any factor runs.
 */
package facto;

import fig.basic.UnorderedPair;

import infer.Exact2DIsing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import nuts.math.CliqueVisitor;
import nuts.math.GMFct;
import nuts.math.GMFctUtils;
import nuts.math.Graph;
import nuts.math.Graphs;
import nuts.math.HashGraph;
import nuts.math.TabularGMFct;
import nuts.math.TreeSumProd;
import nuts.util.Indexer;

public class IsingMeasureFactorization {

	/**
	 * Grid length, shared by Exact2DIsing, boundedGrid and the printout.
	 */
	public static final int N = 5;
	
	/**
	 * Return a list of graph that are acyclic (i.e., a forest) and only one edge away from current
	 * such graph
	 */
	public static List<Graph<Integer>> oneEdgeAwayAcyclicSuccessors(Graph<Integer> superGraph, Graph<Integer> subgraph) {
		List<Graph<Integer>> result = new ArrayList<Graph<Integer>>();
		Set<UnorderedPair<Integer, Integer>> edgeSet = Graphs.edgeSet(subgraph);
		for (UnorderedPair<Integer,Integer> edge : Graphs.edgeSet(superGraph)) {
			if (!subgraph.hasEdge(edge.getFirst(), edge.getSecond())) {
				Set<UnorderedPair<Integer, Integer>> edgeCopy = new HashSet<UnorderedPair<Integer,Integer>>(edgeSet);
				edgeCopy.add(edge);
				Graph<Integer> oneEdgeAwayGraph = Graphs.union(subgraph, new HashGraph<Integer>(superGraph.vertexSet(), edgeCopy));
				if (Graphs.isForest(oneEdgeAwayGraph))
					result.add(oneEdgeAwayGraph);
			}
		}
		return result; 
	}
	
	/**
	 * Sample a forest cover, not guarantee that it fully covers the graphs...
	 */
	public static Graph<Integer> randomForestCover(Graph<Integer> superGraph, Random rand) {
		Graph<Integer> result = Graphs.discon(superGraph.vertexSet().size());
		List<Graph<Integer>> oneEdgeAwayAcyclicSuccessors;
		while ((oneEdgeAwayAcyclicSuccessors = oneEdgeAwayAcyclicSuccessors(superGraph, result)).size() > 0) {
			result = oneEdgeAwayAcyclicSuccessors.get(rand.nextInt(oneEdgeAwayAcyclicSuccessors.size()));
		}
		return result;
	}
	
	/**
	 * Returns the first of up to trials samples that equals no graph in currentList, or null if
	 * every sample repeats.
	 */
	public static Graph<Integer> nextDistinctRandomForestCover(Graph<Integer> superGraph, List<Graph<Integer>> currentList, Random rand, int trials) {

		for (int i = 0; i<trials; i++) {
			Graph<Integer> candidate = randomForestCover(superGraph, rand);
			boolean possible = true;
			for (Graph<Integer> current : currentList) {
				if (Graphs.equals(candidate, current)) {
					possible = false;
					break;
				}
			}
			if (possible) return candidate;
		}
		
		return null;
	}
	
	/**
	 * Shared seeded source used by main for forest sampling.
	 */
	public static Random rand = new Random(1);
	
	public static void main(String[] args) {

		// Create partition fct
		double[][] nonLogPot = { 
				{ 1, 1 }, 
				{ 1, 1 } 
		};
		
		Exact2DIsing exact = new Exact2DIsing(N, nonLogPot);
		System.out.println("Exact logZ=" + exact.logZ());
		
		// Create grid graph
		map = new HashMap<Integer,Integer>();
		Graph<Integer> grid = Graphs.boundedGrid(2, N);
		// Every vertex is binary.
		for (Integer v : grid.vertexSet()) map.put(v, 2);
		GMFct<Integer> blank = new TabularGMFct<Integer>(grid, map);
		// Gives every node state and edge state pair its own slot in the parameter vector.
		indexer = GMFctUtils.createIndexer(blank);
		// The all-ones table makes every edge entry log 1 = 0; node entries stay 0.
		double[] naturalParam = IsingMeasureFactorization.naturalParam(nonLogPot,grid,indexer);
		
		// Randomly sample candidate factorization
		List<Graph<Integer>> currentList = new ArrayList<Graph<Integer>>();
		List<Double> partitions = new ArrayList<Double>();
		for (int iter = 0; iter<100; iter++) {

			System.out.println("------------------------------");
			
			Graph<Integer> factGraph = nextDistinctRandomForestCover(grid,currentList,rand,10);
			currentList.add(factGraph);
			
			// Print the graph
			System.out.println(Graphs.print2DGrid(factGraph, 2, N));
			
			// Construct the corresponding potentials
			Factor[] factorArray = new Factor[currentList.size()];
			// Every forest found so far becomes a factor, so the factorization grows by one per
			// iteration.
			for (int i = 0; i<currentList.size(); i++) factorArray[i] = new ForestFacto(currentList.get(i));
			
			// Run BP and get partition estimate
			MFBP mfBP = new MFBP(naturalParam, factorArray, true, true);
			for (int subIter = 0; subIter<10; subIter++) mfBP.iterate();
			System.out.println("Current estimate=" + mfBP.logPartitionEstimate());
		}
	}

	/**
	 * Sees only its forest's nodes and edges; parameters of grid edges outside it are ignored.
	 */
	public static class ForestFacto implements Factor {

		public final Graph<Integer> forest;

		public ForestFacto(Graph<Integer> forest) {
			this.forest = forest;
		}

		private GMFct<Integer> getMoments(final double[] naturalParams) {
			// Each potential is exp of the natural parameter found through the shared indexer.
			final TabularGMFct<Integer> pots = GMFctUtils.ones(new TabularGMFct<Integer>(forest,map));
			GMFctUtils.visit(pots, new CliqueVisitor<Integer>() {

				public void visitEdge(Integer n1, Integer n2, int s1, int s2) {
					pots.set(n1, n2, s1, s2, Math.exp(naturalParams[GMFctUtils.getEdgePotentialIndex(indexer, n1, n2, s1, s2)]));
				}

				public void visitVertex(Integer n, int s) {
					pots.set(n, s, Math.exp(naturalParams[GMFctUtils.getNodePotentialIndex(indexer, n, s)]));
				}
			});
			return TreeSumProd.computeMoments(pots);
		}
		
		
		public double entropy(double[] naturalParameters) {
			return GMFctUtils.entropy(getMoments(naturalParameters));
		}

		public double[] gradient(double[] naturalParameters) {
			// Full-length result where only slots of the forest's nodes and edges get marginals;
			// the rest stay 0.
			final double[] result = new double[naturalParameters.length];
			final GMFct<Integer> moments = getMoments(naturalParameters);
			GMFctUtils.visit(moments, new CliqueVisitor<Integer>() {
				
				public void visitEdge(Integer n1, Integer n2, int s1, int s2) {
					result[GMFctUtils.getEdgePotentialIndex(indexer, n1, n2, s1, s2)] = moments.get(n1, n2, s1, s2);
				}
				
				public void visitVertex(Integer n, int s) {
					result[GMFctUtils.getNodePotentialIndex(indexer, n, s)] = moments.get(n, s);
				}
			});
			return result;
		}
		
	}
	
	/**
	 * States per vertex, set to 2 in main.
	 */
	public static Map<Integer,Integer> map;
	
	/**
	 * Writes only edge entries as log nonLogPot[s1][s2], so a zero entry becomes negative
	 * infinity; node entries stay 0.
	 */
	private static double[] naturalParam(double[][] nonLogPot,
			Graph<Integer> g,
			Indexer<Object> indexer) {
		double[] result = new double[indexer.size()];
		for (UnorderedPair<Integer, Integer> edge : Graphs.edgeSet(g)) {
			for (int s1 = 0; s1<nonLogPot.length; s1++) for (int s2 = 0; s2<nonLogPot.length; s2++) 
				result[GMFctUtils.getEdgePotentialIndex(indexer, edge.getFirst(), edge.getSecond(), s1, s2)] = Math.log(nonLogPot[s1][s2]);
		}
		return result;
	}
	
	/**
	 * Assigned in main and read by ForestFacto for every parameter lookup.
	 */
	public static Indexer<Object> indexer;
	
}
