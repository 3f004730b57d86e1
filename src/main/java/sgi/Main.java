/*
 * Reads two parallel treebank files, indexes every terminal and nonterminal label, then repeatedly
 * resamples an alignment for each tree pair. In each of ten shuffled passes, a pair's previous
 * rule matches are removed from the shared score function, a fresh sample is drawn with
 * HierarchicalAligner, and the new matches are added back. Each draw is therefore scored against
 * the counts from all other pairs. Pairs with more than 100 nodes on either side are skipped and
 * keep an empty match list.
 */
package sgi;

import fig.basic.IOUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import nuts.io.IO;
import nuts.io.IteratorWrapper;
import nuts.util.Indexer;
import nuts.util.Tree;
import nuts.util.Trees;

public class Main {
	/**
	 * A tree pair plus the rule matches currently counted in the score function for it; the list
	 * starts empty, so the first removal changes nothing.
	 */
	public static class Datum {
		private Tree<String> t1;
		private Tree<String> t2;
		private List<HierarchicalAligner.RuleMatch> ruleMatch = 
				new ArrayList<HierarchicalAligner.RuleMatch>();
	}
	
	/**
	 * Fixed seed, so shuffles and samples repeat from run to run.
	 */
	public static Random rand = new Random(1);
	public static Iterator<Tree<String>> readTrees(String fileName) throws IOException {
		Reader in = IOUtils.openIn(fileName);
		return new Trees.PennTreeReader(in);
	}
	
	/**
	 * Counts trees by reading the whole file once.
	 */
	public static int nTrees(String file) throws IOException {
		Iterator<Tree<String>> trees = readTrees(file);
		int result = 0;
		for(Tree<String> tree: IteratorWrapper.IW(trees)) result++;
		return result;
	}
	
	public static void main(String[] args) throws IOException {
		String file1 = args[0];
		String file2 = args[1];
		if (nTrees(file1) != nTrees(file2)) {
			System.err.println("" + nTrees(file1) + " not equal to " + nTrees(file2));
			return;
		}
		
		Iterator<Tree<String>> zhTrees = readTrees(file1);
		Iterator<Tree<String>> enTrees = readTrees(file2);
		Indexer<String> nonTermIndexer = new Indexer<String>();
		Indexer<String> termIndexer = new Indexer<String>();
		List<Datum> data = new ArrayList<Datum>();
		
		while(zhTrees.hasNext()){
			Tree<String> t1 = zhTrees.next();
			Tree<String> t2 = enTrees.next();
			System.out.print(".");
			Datum datum = new Datum();
			datum.t1 = t1;
			datum.t2 = t2;
			data.add(datum);
			addToIndexer(t1, nonTermIndexer, termIndexer);
			addToIndexer(t2, nonTermIndexer, termIndexer);
		}
		System.out.println("Index sizes:" + nonTermIndexer.size() + "," + termIndexer.size());

		// The first file is exhausted, so the second must be too; otherwise the pairs are
		// misaligned.
		if(enTrees.hasNext()) throw new RuntimeException();
		ScoreFct.CollapsedDPScoreFct scoreFct =
				new ScoreFct.CollapsedDPScoreFct(termIndexer, nonTermIndexer);
		
		for(int i=0; i<10; i++) {
			Collections.shuffle(data, rand);
			for(Datum datum : data) {
				scoreFct.update(datum.ruleMatch, -1);
				// Cleared before sampling so that a skipped pair, or one whose sampling throws,
				// contributes no counts to the next removal.
				datum.ruleMatch = new ArrayList<HierarchicalAligner.RuleMatch>();
				try {
				int s1 = datum.t1.getPostOrderTraversal().size();
				int s2 = datum.t2.getPostOrderTraversal().size();
				if(Math.max(s1, s2)>100) continue;
				IO.so("tree sizes:" + s1 + "," + s2);
				HierarchicalAligner sampler = new HierarchicalAligner(datum.t1, datum.t2, scoreFct);
				datum.ruleMatch = sampler.sample(rand);
				IO.so(datum.ruleMatch.toString());
				scoreFct.update(datum.ruleMatch, 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * Sends leaf labels to termIndexer and every other label to nonTermIndexer, recursing through
	 * the whole tree.
	 */
	private static void addToIndexer(Tree<String> t1, Indexer<String> nonTermIndexer,
			Indexer<String> termIndexer) {
		String obj = t1.getLabel();
		if (t1.isLeaf()) {
			termIndexer.addToIndex(new String[]{obj});
			return;
		}
		nonTermIndexer.addToIndex(new String[]{obj});
		for (Tree<String> child : t1.getChildren()) addToIndexer(child, nonTermIndexer, termIndexer);
	}

}
