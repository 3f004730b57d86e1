/*
 * Estimates the score distribution of a dice game. Each game rolls six dice, scores one point per
 * die showing a one, sets those dice aside and rerolls the rest until a roll shows no ones, and a
 * game that scores all six dice adds a further game. main plays a million seeded games, normalizes
 * the counts and prints a histogram and mean for scores 0 to 14.
 */
package fun;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import nuts.util.Counter;

/**
 * Simulate the dice game.
 */
public class Des1 {
  static final int N = 6;
  public static void main(String [] args) {
	  // (5/6)^6, about 0.335, is the chance that the first roll shows no one, that is, of scoring
	  // 0.
	  System.out.println(Math.pow(5.0/6, N));
	  Counter<Integer> counter = new Counter<Integer>();
	  Random rand = new Random(1);
	  for(int i = 0; i < 1000000; i++) {
		  int point = simulate(rand);
		  counter.incrementCount(point, 1);
	  }
	  counter.normalize();
	  System.out.println(counter);
	  double expectation = 0;
	  for(int i = 0; i < 15; i++) {
		  double count = counter.getCount(i);
		  // Each bar has 200 marks per unit of frequency, so a frequency of 0.335 prints 67 marks.
		  int nBars = (int)(count*200);
		  System.out.print(""+i+"\t"); 
		  for(int j = 0; j < nBars; j++) {
			  System.out.print("#");
		  }
		  System.out.print("\t"+count+"\n");
		  expectation += i*count;
	  }
	  System.out.println();
	  System.out.println("E = "+expectation);
  }
  /**
   * Simulate the game
   */
  private static int simulate(Random rand) {
	  int nDies = N;
	  int result = 0, nInstances = 0;
	  do {
		  nInstances = nInstances(rolls(nDies, rand), 1);
		  result += nInstances; 
		  nDies -= nInstances;
	  } while(nInstances > 0);
	  if(result==N) {
		  result += simulate(rand);// can not be a big number...
	  }
	  return result;
  }
  // ##################### list utils ##################### 
  public static int nInstances(List<Integer> items, int searched) {// O(n)
	  int result = 0;
	  for(int i : items) {
		  if(i == searched) result ++;
	  }
	  return result;
  }
  /**
   * Get n rolls of a six-sided die.
   */
  public static List<Integer> rolls(int n, Random rand) {
	  List<Integer> result = new ArrayList<Integer>();
	  for(int i = 0; i < n; i++) {
		  result.add(rand.nextInt(6)+1);
	  }
	  return result;
  }

}
