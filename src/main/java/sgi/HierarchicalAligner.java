/*
 * Scores and samples a hierarchical alignment between two trees by dynamic programming over pairs
 * of nodes. The constructor turns each tree into an array of subtrees whose index arithmetic
 * treats it as preorder. It also caches each node's nonterminal descendants and the rule treelets
 * the score function extracts for zero, one or two matched descendants. insureInsideScores fills
 * insideScore bottom-up: for each node pair it sums, over every rule anchored there, the rule
 * score times the inside scores of the rule's matched descendant pairs. sample runs the same
 * enumeration top-down from the root pair, drawing one rule per pair and queuing that rule's
 * matched pairs until the queue is empty.
 */
package sgi;

import fig.basic.Pair;

import goblin.DataPrepUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;

import nuts.math.Sampling;
import nuts.util.Indexer;
import nuts.util.Tree;
import sgi.ScoreFct.Bijection;
import sgi.ScoreFct.Rule;
import sgi.ScoreFct.RuleTreelet;

public class HierarchicalAligner {
	private ScoreFct scoreFct;
	/**
	 * Inside score for each (t1 node, t2 node) pair. Entries where either node is a leaf stay NaN
	 * and are never read, because rules only match nonterminal descendants.
	 */
	private double[][] insideScore;
	private int nT1Nodes, nT2Nodes;
	private int[] t1subtreeSizes;
	private int[] t2subtreeSizes;
	/**
	 * Subtree rooted at each node; node i's descendants occupy indices i+1 through i+size-1, and
	 * index 0 is the root.
	 */
	private Tree<String>[] t1subtrees;
	private Tree<String>[] t2subtrees;
	
	/**
	 * Indexed [node], [node][descendant] and [node][lowerDescendant][higherDescendant]. Entries
	 * are filled only for nonterminal nodes and, in the two-descendant case, for non-overlapping
	 * pairs in increasing index order.
	 */
	private ScoreFct.RuleTreelet[] t1noSyncRuleTreelets;
	private ScoreFct.RuleTreelet[] t2noSyncRuleTreelets;
	private ScoreFct.RuleTreelet[][] t1oneSyncRuleTreelets;
	private ScoreFct.RuleTreelet[][] t2oneSyncRuleTreelets;
	private ScoreFct.RuleTreelet[][][] t1twoSyncRuleTreelets;
	private ScoreFct.RuleTreelet[][][] t2twoSyncRuleTreelets;
	/**
	 * Indexed [0 for t1, 1 for t2][node]; each entry lists the node's descendants (not just its
	 * children) whose subtree has more than one node.
	 */
	private int[][][] nonTermDescendants;
	private Random rand;
	
	public HierarchicalAligner(Tree<String> t1, Tree<String> t2, ScoreFct scoreFct) {
		this.scoreFct = scoreFct;
		t1subtrees = tree2subtrees(t1);
		t2subtrees = tree2subtrees(t2);
		t1subtreeSizes = new int[t1subtrees.length];
		t2subtreeSizes = new int[t2subtrees.length];
		for (int i=0;i<t1subtreeSizes.length; i++) t1subtreeSizes[i] = t1subtrees[i].getPostOrderTraversal().size();
		for (int i=0;i<t2subtreeSizes.length; i++) t2subtreeSizes[i] = t2subtrees[i].getPostOrderTraversal().size();
		nT1Nodes = t1subtreeSizes[0];
		nT2Nodes = t2subtreeSizes[0];
		insideScore = new double[nT1Nodes][nT2Nodes];
		
		// Order matters: treelet caching reads nonTermDescendants, and both steps read the subtree
		// sizes computed above.
		cacheNonTermDescendants();
		cacheRuleTreelets();
	}
	
	
	/**
	 * Holds the most recent sample so main can print it.
	 */
	private List<RuleMatch> sample = null;
	/**
	 * Recomputes the inside scores, then walks node pairs breadth-first from the root pair (0, 0).
	 * At each pair it chooses one rule and queues the pairs that rule matches on its right-hand
	 * side; no-sync rules queue nothing, which lets the walk end. The Random is stored in a field
	 * because compute reads it.
	 */
	public List<RuleMatch> sample(Random rand) {
		this.rand = rand;
		insureInsideScores();
		
		sample = new ArrayList<RuleMatch>();
		Queue<Pair<Integer,Integer>> samplingQueue = new LinkedList<Pair<Integer,Integer>>();
		samplingQueue.add(new Pair<Integer,Integer>(0, 0));
		while(!samplingQueue.isEmpty()) {
			Pair<Integer,Integer> current = samplingQueue.poll();
			RuleMatch match = (RuleMatch)compute(current.getFirst(), current.getSecond(), true);
			sample.add(match);
			samplingQueue.addAll(match.matchedChildrenPositions());
		}
		return sample;
	}

	
	/**
	 * A node is terminal when its subtree holds only itself. In the demo tree, c has size 1 and is
	 * terminal, while B has size 3.
	 */
	private boolean isTerminal(int node, boolean useT1) {
		int subtreesize = useT1 ? t1subtreeSizes[node] : t2subtreeSizes[node];
		return subtreesize <= 1;
	}
	
	/**
	 * Rebuilds every entry from scratch on each call. Both indices run downward, so when a pair is
	 * scored, every pair of its descendants (higher indices) is already final.
	 */
	private void insureInsideScores() {
		insideScore = new double[nT1Nodes][nT2Nodes];
		for (int i=0;i<nT1Nodes; i++)
			for (int j=0; j<nT2Nodes; j++)
				insideScore[i][j] = Double.NaN;
		
		for (int t1NodeIndex = nT1Nodes-1; t1NodeIndex >= 0; t1NodeIndex--){
			for (int t2NodeIndex = nT2Nodes-1; t2NodeIndex >= 0; t2NodeIndex--) {
				// Pairs with a leaf on either side get no rules and keep NaN.
				if (!(isTerminal(t1NodeIndex, true) || isTerminal(t2NodeIndex, false))) {
					double sum =
							(Double)compute(t1NodeIndex, t2NodeIndex, false);
					insideScore[t1NodeIndex][t2NodeIndex] = sum;
				}
			}
		}
	}


	/**
	 * Enumerates every rule anchored at (t1NodeIndex, t2NodeIndex): one with no matched
	 * descendants, one per pair of nonterminal descendants, and one per two disjoint descendant
	 * pairs on each side. With sample false it returns the summed weight as a Double. With sample
	 * true it returns one RuleMatch chosen from the same candidates, using their scores as
	 * weights, so both modes must enumerate identically.
	 */
	private Object compute(int t1NodeIndex, int t2NodeIndex, boolean sample) {
		double sum = 0;
		List<RuleMatch> ruleMatches = new ArrayList<RuleMatch>();
		List<Double> ruleMatchPrs = new ArrayList<Double>();
		
		ScoreFct.Rule noSyncNonTermRule = noSyncNonTermRule(t1NodeIndex, t2NodeIndex);
		double noSyncNonTermScore = noSyncNonTermScore(t1NodeIndex, t2NodeIndex, noSyncNonTermRule);
		if(sample) {
			ruleMatches.add(new RuleMatch(noSyncNonTermRule, t1NodeIndex, t2NodeIndex));
			ruleMatchPrs.add(noSyncNonTermScore);
		} else sum += noSyncNonTermScore;


		for (int t1child1 : nonTermDescendants(t1NodeIndex, true)) {
			for (int t2child1 : nonTermDescendants(t2NodeIndex, false)) {
				ScoreFct.Rule oneSyncNonTermRule = oneSyncNonTermRule(t1NodeIndex, t2NodeIndex, t1child1, t2child1);
				double oneSyncNonTermScore = oneSyncNonTermScore(t1NodeIndex, t2NodeIndex, t1child1, t2child1, oneSyncNonTermRule);

				if(sample) {
					ruleMatches.add(new RuleMatch(oneSyncNonTermRule, t1NodeIndex, t2NodeIndex, t1child1, t2child1));
					ruleMatchPrs.add(oneSyncNonTermScore);
				} else sum += oneSyncNonTermScore;
				
				for (int t1child2 : nonTermDescendants(t1NodeIndex, true)) {
					// Requiring t1child2 > t1child1 counts each unordered t1 pair once. The t2
					// pair may come in either order, so both straight and crossed alignments are
					// enumerated.
					if (t1child2 <= t1child1 || overlapping(t1child1, t1child2, true)) continue;
					for (int t2child2 : nonTermDescendants(t2NodeIndex, false)) {
						// There is no ordering constraint on this side; the case t2child1 ==
						// t2child2 is rejected by overlapping.
						if (overlapping(t2child1, t2child2, false)) continue;
						ScoreFct.Rule twoSyncNonTermRule = twoSyncNonTermRule(t1NodeIndex, t2NodeIndex, t1child1, t2child1, t1child2, t2child2);
						double twoSyncNonTermScore = twoSyncNonTermScore(t1NodeIndex, t2NodeIndex, t1child1, t2child1, t1child2,
								t2child2, twoSyncNonTermRule);
						if(sample) {
							ruleMatches.add(new RuleMatch(twoSyncNonTermRule, t1NodeIndex, t2NodeIndex, t1child1, t2child1, t1child2, t2child2));
							ruleMatchPrs.add(twoSyncNonTermScore);
						} else sum += twoSyncNonTermScore;
					}
				}
			}
		}
		assert ruleMatches.size() == ruleMatchPrs.size();
		// Sampling.sample receives the unnormalized scores, and its returned index selects the
		// matching candidate.
		if(sample) return ruleMatches.get(Sampling.sample(rand, ruleMatchPrs));
		else return sum;
	}


	/**
	 * Treelets are cached with the lower index first. When the t2 pair arrives crossed, it is
	 * reordered, and the swap bijection records that t1child1 now aligns with the second t2 slot.
	 * Example: t2child1=4, t2child2=2 looks up [nodeIndex2][2][4] with swap.
	 */
	private Rule twoSyncNonTermRule(int nodeIndex, int nodeIndex2, int t1child1, int t2child1, int t1child2, int t2child2) {
		Bijection bijection = ScoreFct.identity;
		if (t2child2 < t2child1) {
			bijection = ScoreFct.swap;
			int temp = t2child1;
			t2child1 = t2child2;
			t2child2 = temp;
		}

		return new Rule(t1twoSyncRuleTreelets[nodeIndex][t1child1][t1child2],
				t2twoSyncRuleTreelets[nodeIndex2][t2child1][t2child2], bijection);
	}


	private Rule oneSyncNonTermRule(int nodeIndex, int nodeIndex2, int t1child1, int t2child1) {
		return new Rule(t1oneSyncRuleTreelets[nodeIndex][t1child1], t2oneSyncRuleTreelets[nodeIndex2][t2child1], ScoreFct.identity);
	}


	private Rule noSyncNonTermRule(int nodeIndex, int nodeIndex2) {
		return new Rule(t1noSyncRuleTreelets[nodeIndex], t2noSyncRuleTreelets[nodeIndex2], ScoreFct.identity);
	}


	/**
	 * Rule weight times the inside scores of both matched sub-pairs; the downward iteration
	 * guarantees those entries are already computed.
	 */
	private double twoSyncNonTermScore(int nodeIndex, int nodeIndex2, int t1child1, int t2child1, int t1child2, int t2child2, Rule rule) {
		double ruleScore = scoreFct.score(rule);
		return ruleScore * insideScore[t1child1][t2child1]
				* insideScore[t1child2][t2child2];
	}
	
	private double oneSyncNonTermScore(int nodeIndex, int nodeIndex2, int t1child1, int t2child1, Rule rule) {
		double ruleScore = scoreFct.score(rule);
		return ruleScore * insideScore[t1child1][t2child1];
	}
	
	private double noSyncNonTermScore(int nodeIndex, int nodeIndex2, Rule rule) {
		return scoreFct.score(rule);
	}


	/**
	 * Demo on two small trees with a uniform score function; prints the sampled matches and the
	 * root-pair inside score.
	 */
	public static void main(String[] args) throws IOException {
		Tree<String> t1 = DataPrepUtils.lisp2tree("(A (B c d) (E f))");
		Tree<String> t2 = DataPrepUtils.lisp2tree("(A b (C d e))");
		HierarchicalAligner ha = new HierarchicalAligner(t1, 
				t2, new ScoreFct.UniformScoreFct(new Indexer<String>(), new Indexer<String>()));
		ha.insureInsideScores();
		ha.sample(new Random());
		System.out.println(ha.sample);
		System.out.println(ha.insideScore[0][0]);
	}

	private int[] nonTermDescendants(int nodeIndex, boolean useT1) {
		return nonTermDescendants[useT1 ? 0 : 1][nodeIndex];
	}
	/**
	 * Fills nonTermDescendants for both trees; lang 0 is t1 and lang 1 is t2.
	 */
	private void cacheNonTermDescendants() {
		nonTermDescendants = new int[2][][];
		for (int lang=0; lang< 2; lang++) {
			nonTermDescendants[lang] = new int[lang == 0 ? nT1Nodes : nT2Nodes][];
			for(int nodeIndex=0; nodeIndex< (lang == 0 ? nT1Nodes: nT2Nodes); nodeIndex++) {
				nonTermDescendants[lang][nodeIndex] = cacheNonTermDescendants(nodeIndex, lang ==0);
			}
		}
	}


	/**
	 * Scans the contiguous index range of the node's descendants and keeps those with subtree size
	 * above one. Example: in (A (B c d) (E f)) the sizes are 6,3,1,1,2,1, so node 0 yields {1, 4}
	 * and node 1 yields nothing.
	 */
	private int[] cacheNonTermDescendants(int nodeIndex, boolean useT1) {
		int size = useT1 ? t1subtreeSizes[nodeIndex] : t2subtreeSizes[nodeIndex];
		List<Integer> result = new ArrayList<Integer>();
		for(int i=0; i<size-1; i++){
			int currentNode = nodeIndex + 1 + i;
			if(useT1 ? t1subtreeSizes[currentNode] > 1: t2subtreeSizes[currentNode] > 1) 
				result.add(currentNode);
		}
		int[] resultArray = new int[result.size()];
		for(int i=0;i< result.size();i++) resultArray[i] = result.get(i);
		return resultArray;
	}



	/**
	 * Two nodes overlap when their index ranges [node, node+size) intersect, meaning they are the
	 * same node or one is an ancestor of the other. Example with sizes 6,3,1,1,2,1: node 1 spans
	 * [1,4) and node 4 spans [4,6); min(4,6)-max(1,4)=0, so they are disjoint.
	 */
	private boolean overlapping(int child1, int child2, boolean useT1) {
		if (child1 == child2) return true;
		int left1 = child1;
		int left2 = child2;
		int right1 = left1 + (useT1 ? t1subtreeSizes[child1] : t2subtreeSizes[child1]); //exclusive
		int right2 = left2 + (useT1 ? t1subtreeSizes[child2] : t2subtreeSizes[child2]); //exclusive
		return areIntervalsIntersecting(left1, right1, left2, right2);
	}
	private static boolean areIntervalsIntersecting(int leftIncl, int rightExcl, int otherLeft, int otherRight) {
		assert leftIncl <= rightExcl && otherLeft <= otherRight;
		// A common part of positive length means the intervals intersect; ranges that only touch
		// give zero and count as disjoint.
		return Math.min(rightExcl, otherRight) - Math.max(leftIncl, otherLeft) > 0;
	}
	/**
	 * Copies the toSubTreeList result into an array so nodes can be addressed by index.
	 */
	private static <T> Tree<T>[] tree2subtrees(Tree<T> tree) {
		List<Tree<T>> result = tree.toSubTreeList();
		Tree<T>[] converted = new Tree[result.size()];
		for (int i = 0; i<converted.length; i++) converted[i] = result.get(i);
		return converted;
	}
	/**
	 * One chosen rule: the node pair it is applied at, plus the matched descendant pairs on its
	 * right-hand side (zero, one or two) held in two parallel lists.
	 */
	public static class RuleMatch {
		private int t1LhsMatchNodeIndex, t2LhsMatchNodeIndex;
		private final ScoreFct.Rule rule;
		private List<Integer> t1RhsNonTermMatchNodeIndices = new ArrayList<Integer>();
		private List<Integer> t2RhsNonTermMatchNodeIndices = new ArrayList<Integer>();
		public ScoreFct.Rule getRule() { return rule; }
		public RuleMatch(Rule rule, int t1LhsMatchNodeIndex, int t2LhsMatchNodeIndex) {
			this.rule = rule;
			this.t1LhsMatchNodeIndex = t1LhsMatchNodeIndex;
			this.t2LhsMatchNodeIndex = t2LhsMatchNodeIndex;
		}
		public RuleMatch(Rule rule,
				int t1LhsMatchNodeIndex, int t2LhsMatchNodeIndex, int t1child1, int t2child1) {
			this(rule, t1LhsMatchNodeIndex, t2LhsMatchNodeIndex);
			t1RhsNonTermMatchNodeIndices.add(t1child1);
			t2RhsNonTermMatchNodeIndices.add(t2child1);
		}
		
		public RuleMatch(Rule rule,
				int t1LhsMatchNodeIndex, int t2LhsMatchNodeIndex, int t1child1, int t2child1,
				int t1child2, int t2child2) {
			this(rule, t1LhsMatchNodeIndex, t2LhsMatchNodeIndex, t1child1, t2child1);
			t1RhsNonTermMatchNodeIndices.add(t1child2);
			t2RhsNonTermMatchNodeIndices.add(t2child2);
		}

		/**
		 * Zips the two lists position by position into (t1 node, t2 node) pairs for the sampling
		 * queue.
		 */
		public List<Pair<Integer,Integer>> matchedChildrenPositions() {
			List<Pair<Integer,Integer>> result = new ArrayList<Pair<Integer,Integer>>();
			assert t1RhsNonTermMatchNodeIndices.size() == t2RhsNonTermMatchNodeIndices.size();
			for (int i=0; i<t1RhsNonTermMatchNodeIndices.size();i++) 
				result.add(new Pair<Integer,Integer>(t1RhsNonTermMatchNodeIndices.get(i), t2RhsNonTermMatchNodeIndices.get(i)));
			return result;
		}
		
		@Override
		public String toString() {
			return "" + rule + " applied @ (" + t1LhsMatchNodeIndex + ", "+ t2LhsMatchNodeIndex + ")";
		}
	}
	
	/**
	 * Each array is sized to the node count, squared or cubed, for direct indexing; unused entries
	 * stay null.
	 */
	private void cacheRuleTreelets() {
		t1noSyncRuleTreelets = new ScoreFct.RuleTreelet[nT1Nodes];
		t1oneSyncRuleTreelets = new ScoreFct.RuleTreelet[nT1Nodes][nT1Nodes];
		t1twoSyncRuleTreelets = new ScoreFct.RuleTreelet[nT1Nodes][nT1Nodes][nT1Nodes];
		cacheRuleTreelets(t1subtrees, nonTermDescendants[0], t1noSyncRuleTreelets,
				t1oneSyncRuleTreelets, t1twoSyncRuleTreelets, true);
		t2noSyncRuleTreelets = new ScoreFct.RuleTreelet[nT2Nodes];
		t2oneSyncRuleTreelets = new ScoreFct.RuleTreelet[nT2Nodes][nT2Nodes];
		t2twoSyncRuleTreelets = new ScoreFct.RuleTreelet[nT2Nodes][nT2Nodes][nT2Nodes];
		cacheRuleTreelets(t2subtrees, nonTermDescendants[1], t2noSyncRuleTreelets, t2oneSyncRuleTreelets, t2twoSyncRuleTreelets, false);
	}

	/**
	 * For each nonterminal node, asks the score function for the treelet with zero, one or two
	 * descendant subtrees passed as children, and checks that the treelet reports that many
	 * nonterminals. A mismatch throws RuntimeException; for the zero case the check is only an
	 * assert. Two-descendant treelets are stored only for non-overlapping pairs with child1 <
	 * child2, which matches the lookups in twoSyncNonTermRule.
	 */
	private void cacheRuleTreelets(Tree<String>[] subtrees, int[][] nonTermDesc,
			RuleTreelet[] noSyncRuleTreelets,
			RuleTreelet[][] oneSyncRuleTreelets,
			RuleTreelet[][][] twoSyncRuleTreelets,
			boolean useT1
		) {
		for (int i=0; i<subtrees.length; i++) {
			if (!isTerminal(i, useT1)) {
				noSyncRuleTreelets[i] = scoreFct.extractRuleTreelet(subtrees[i], Collections.<Tree<String>>emptyList());

				assert noSyncRuleTreelets[i].getNNonTerm() == 0;
				for (int child1: nonTermDesc[i]){
					List<Tree<String>> child = Collections.singletonList(subtrees[child1]);
					oneSyncRuleTreelets[i][child1] = scoreFct.extractRuleTreelet(subtrees[i], child);
					if (oneSyncRuleTreelets[i][child1].getNNonTerm() != 1) throw new RuntimeException();
					for (int child2: nonTermDesc[i]) {
						if (child1 >= child2 || overlapping(child1, child2, useT1)) continue;
						List<Tree<String>> children = new ArrayList<Tree<String>>();
						children.addAll(child);
						children.add(subtrees[child2]);
						twoSyncRuleTreelets[i][child1][child2] = scoreFct.extractRuleTreelet(subtrees[i], children);
						if (twoSyncRuleTreelets[i][child1][child2].getNNonTerm() != 2) throw new RuntimeException();	
					}
				}
			}
		}
	}

}
