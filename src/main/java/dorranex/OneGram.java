/*
 * Counts word types in the "title" column of a CSV file named by the first argument and prints
 * each lowercased, letters-only token with its count, separated by a tab.
 */
package dorranex;

import java.util.Map;

import nuts.io.IO;
import nuts.util.Counter;

public class OneGram {

	public static void main(String[] args) {
		String path = args[0];
		Counter<String> ngrams = new Counter<String>();
		int i = 0;
		for (Map<String, String> line : IO.iCSVMap(path)) {
			// i is incremented after the test, so the first message reads "processing 1" and the
			// next one "processing 1001".
			if (i++ % 1000 == 0) {
				System.out.println("processing " + i);
			}
			System.out.println(line);
			String contents = line.get("title");
			if (contents != null) {
				for (String s : contents.split("\\s+")) {
					// A token made only of non-letters, such as "42", becomes the empty string and
					// is still counted under that key.
					ngrams.incrementCount(s.toLowerCase()
							.replaceAll("[^a-z]", ""), 1);
				}
			}
		}
		for (String s : ngrams) {
			System.out.println("" + s + "\t" + ngrams.getCount(s));
		}
	}

}
