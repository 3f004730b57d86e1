/*
 * The word counts of one language, read token by token; they can be written to a cache file
 * (one "word<TAB>count" line per word type) and read back from it.
 */
package pepper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Language {
	private final String name;
	private final Map<String, Integer> wordCounts = new HashMap<String, Integer>();
	/**
	 * Token total, the sum of all counts; distinct word types are wordCounts.size().
	 */
	private int numWords = 0;

	public Language(String name) {
		this.name = name;
	}

	public void addWordToken(String word) {
		addWord(word, 1);
	}

	private void addWord(String word, int count) {
		Integer current = wordCounts.get(word);
		// A word seen for the first time starts from zero.
		wordCounts.put(word, (current == null ? 0 : current) + count);
		numWords += count;
	}

	public int getNumWords() { return numWords; }

	public void writeCache(String path) throws IOException {
		// Lines follow HashMap iteration order, so their order in the file is unspecified.
		PrintWriter out = new PrintWriter(path, "UTF-8");
		for (Map.Entry<String, Integer> entry : wordCounts.entrySet())
			out.println(entry.getKey() + "\t" + entry.getValue());
		out.close();
	}

	/**
	 * Adds to the counts already held rather than replacing them, so reading the same cache twice
	 * doubles every count.
	 */
	public void readCache(String path) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(path, StandardCharsets.UTF_8));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				// Splits on the last tab, so "a\tb\t3" gives word "a\tb" with count 3; a line with
				// no tab makes substring throw.
				int tab = line.lastIndexOf('\t');
				addWord(line.substring(0, tab), Integer.parseInt(line.substring(tab + 1)));
			}
		} finally {
			in.close();
		}
	}

	@Override
	public String toString() {
		return name + ": " + numWords + " word tokens, " + wordCounts.size() + " word types";
	}
}
