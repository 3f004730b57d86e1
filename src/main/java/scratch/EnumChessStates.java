/*
 * Prints a 64 x 64 table for a knight's random move on an 8 x 8 board. Square (i, j) has index 8i
 * + j, and each row lists, for one starting square, the normalized counts of the squares one
 * knight move away.
 */
package scratch;

import fig.basic.Pair;

import java.util.ArrayList;
import java.util.List;

import nuts.util.Counter;

public class EnumChessStates {
  private static List<Pair<Integer,Integer>> states() {
    List<Pair<Integer,Integer>> result = new ArrayList<Pair<Integer, Integer>>();
    for (int i=0; i<8; i++)
      for (int j=0; j<8 ; j++){
        result.add(new Pair<Integer,Integer>(i,j));
      }
    return result;
  }

  public static void main(String[] args){
    List<Pair<Integer,Integer>> states = states();
    for (Pair<Integer,Integer> s1 : states){
      Counter<Integer> nhbrPrs = new Counter<Integer>();
      for (int i=0; i<states.size(); i++){
        Pair<Integer,Integer> s2 = states.get(i);
        // A knight move changes one coordinate by 1 and the other by 2; for example, corner (0, 0)
        // reaches only index 10, which is (1, 2), and index 17, which is (2, 1).
        if (Math.abs(s1.getFirst()-s2.getFirst())==1 && Math.abs(s1.getSecond()-s2.getSecond())==2 ||
            Math.abs(s1.getFirst()-s2.getFirst())==2 && Math.abs(s1.getSecond()-s2.getSecond())==1 
            )
            nhbrPrs.incrementCount(i,1);
      }
      nhbrPrs.normalize();
      for (int i=0; i<states.size(); i++){
        System.out.print(nhbrPrs.getCount(i) + " ");
      }
      System.out.println();
    }
  }
}
