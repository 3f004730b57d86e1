/*
 * gen labels each integer in [low, high): multiples of 7 become FY-DIV, other numbers whose
 * decimal form contains 7 become FY-7, and the rest stay as numbers. gen2 lists powers of two
 * starting from 1, with high-low+1 entries. main prints gen2(1,100) as 100 numbers, three per
 * LaTeX table row.
 */
package fun;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class FYGenerator {
  public static List<String> gen(int low, int high) {
	  List<String> list = new ArrayList<String>();
	  for(int i = low; i < high; i++) {
		  if(i % 7 == 0) {
			  list.add("FY-DIV");
		  }
		  else if((""+i).contains("7")) {
			  list.add("FY-7");
		  }
		  else {
			  list.add(""+i);
		  }
	  }
	  return list;
  }
  public static List<BigInteger> gen2(int low, int high) {
	  List<BigInteger> list = new ArrayList<BigInteger>();
	  list.add(BigInteger.ONE);
	  for(int i = low; i < high; i++) {
		  BigInteger prev = list.get(list.size()-1);
		  list.add(prev.shiftLeft(1));
	  }
	  return list;
  }
  public static void main(String[] args) {
	  int number = 100;
	  List<BigInteger> gend = gen2(1, number);
	  for(int i = 0; i < gend.size(); i++) {
		  System.out.print(gend.get(i)+" ");
		  if((i+1) % 3 == 0) {
			  System.out.print("\\\\\n");
		  } else {
			  System.out.print("& ");
		  }
	  }
  }
}
