/*
 * Fills a table q[score][dice left] with expected final values by backward induction over six dice
 * and prints it. With no dice left the value depends only on the score. With n dice left, each
 * sorted outcome of rolling them is weighted by its probability, and the best choice of keeping
 * its k largest values, for k from 1 to n, is taken. Scores outside the reachable range stay NaN
 * and print as blank cells.
 */
package fun;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nuts.tui.Table;
import nuts.util.Counter;

/**
 * Optimal strategy
 */
public class Des2 {
  public static void main(String [] args) {
	  double [][] q = new double[6*6+1][7/*#dies*/]; 
	  for(int i = 0; i < 7; i++) {// #dies
		  for(int j = 0; j < 36+1; j++) {// #score
			  q[j][i] = Double.NaN;
		  }
	  }
	  // Terminal values: 27 gives -3, 30 gives 0 and 32 gives 2*1.794863; below 6 is unreachable
	  // with six kept dice, so those entries are NaN.
	  for(int s = 0; s < 37; s++) { q[s][0] = s<6 ? Double.NaN : (s <= 30 ? -(30-s) : 1.794863*(s-30)); }
	  for(int n = 1; n <= 6; n++) {
		  // all possible draws with n dice
		  List<List<Integer>> draws = draws(n);
		  Counter<List<Integer>> collapsedDraws = new Counter<List<Integer>>();
		  for(List<Integer> item : draws) { collapsedDraws.incrementCount(item, 1);}
		  collapsedDraws.normalize(); 
		  for(int s = (6-n)*1; s <= (6-n)*6; s++) {// s max score when having 1...
			  double expectation = 0;
			  for(List<Integer> item : collapsedDraws.keySet()) {
				  double max = Double.NEGATIVE_INFINITY;// IMPORTANT: start with -inf
				  for(int k = 1; k <= n/*number of dies to try to keep*/; k++) {
					  int sum = 0;
					  for(int index = 0; index < k; index++) {// sum the k largest...
						  // Draws are sorted ascending, so the last k entries are the k largest.
						  int cValue = item.get(item.size()-1-index);
						  sum += cValue;
					  }
					  double cScore = q[s+sum][n-k];// n-k >= 0
					  if(cScore > max) max = cScore;
				  }
				  double pr = collapsedDraws.getCount(item);
				  expectation += pr*max;
			  }
			  q[s][n] = expectation;
		  }
	  }
	  Table t = new Table();
	  for(int s = 1; s <= 6*6; s++) {
		  t.set(s, 0, ""+s);
	  }
	  for(int n = 0; n <= 6; n++) {
		  t.set(0, n+1, ""+n);
	  }
	  for(int s = 1; s <= 6*6; s++) {
		  for(int n = 0; n <= 6; n++) {
			  if(!Double.isNaN(q[s][n])) {
				  t.set(s, n+1, q[s][n]);
			  } 
		  }
	  }
	  System.out.println(t);
  }
  private static List<List<Integer>> draws(int n) {
	  List<List<Integer>> result = new ArrayList<List<Integer>>();
	  if(n==0) {
		  result.add(new ArrayList<Integer>());
		  return result;
	  }
	  List<List<Integer>> sub = draws(n-1);
	  for(List<Integer> subItem : sub) {
		  for(int i = 1; i <= 6; i++) {
			  List<Integer> cur = new ArrayList<Integer>();
			  cur.addAll(subItem);
			  cur.add(i);
			  Collections.sort(cur);
			  result.add(cur);
		  }
	  }
	  return result;
  }
}
