/*
 * Collects the distinct lower-cased whitespace-separated tokens of the file named by the first
 * argument and prints each of them once, in HashSet order.
 */
package scratch;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import nuts.io.IO;

public class ExtractEuroWords {
	
	public static void main(String[] args) throws IOException {
		Set<String> words = new HashSet<String>();
		for(String line : IO.i(args[0])) {
			// A line that starts with whitespace yields an empty first token, which is
			// skipped.
			for(String word : line.split("\\s+")) {
				if(word.length() > 0) words.add(word.toLowerCase());
			}
		}
		for(String word : words) {
			IO.so(word);
		}
	}
}
