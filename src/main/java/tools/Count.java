/*
 * Counts identical standard-input lines and prints each line with its count. It then prints how
 * many distinct lines have each count from 0 to 5.
 */
package tools;

import nuts.io.IO;
import nuts.util.Counter;

public class Count {
	public static void main(String[] args) {
		Counter<String> counter = new Counter<String>();
		for (String line : IO.si()) 
			counter.incrementCount(line, 1);
		for (String key : counter)
			IO.so(""+key+"\t" + counter.getCount(key));
		Counter<Double> hist = hist(counter);
		System.out.println("\n\n----\n\n");
		for (int i = 0; i < 6; i++)
			IO.so(""+i+"\t" + hist.getCount((double) i));
	}
	/**
	 * Builds a histogram keyed by count value: a line seen twice adds one to key 2.0.
	 */
	private static <S> Counter<Double> hist(Counter<S> counter) {
		Counter<Double> result = new Counter<Double>();
		for (S key : counter.keySet()) 
			result.incrementCount(counter.getCount(key), 1);
		return result;
	}
}
