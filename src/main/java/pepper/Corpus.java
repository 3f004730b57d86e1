/*
 * A table of words: one column per language, one row per cognate set. In a file, the first line
 * holds the language names and each further line a row of words, separated by tabs, with "?" for
 * a missing word.
 */
package pepper;

import fig.basic.IOUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Corpus {
	private static final String UNK = "?";

	private final List<String> langs;
	private final List<List<String>> rows;

	/** Each row holds one word per language, in the order of langs. */
	public Corpus(List<String> langs, List<List<String>> rows) {
		this.langs = langs;
		this.rows = rows;
	}

	public static Corpus parse(String path) throws IOException {
		List<String> langs = null;
		List<List<String>> rows = new ArrayList<List<String>>();
		try (BufferedReader in = IOUtils.openIn(path)) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().isEmpty())
					continue;
				List<String> fields = Arrays.asList(line.trim().split("\t"));
				if (langs == null)
					langs = fields;
				else if (fields.size() != langs.size())
					throw new IOException("Row with " + fields.size() + " words for " + langs.size() + " languages in " + path + ": " + line);
				else
					rows.add(fields);
			}
		}
		if (langs == null)
			throw new IOException("Empty corpus " + path);
		return new Corpus(langs, rows);
	}

	/** The corpus with only the languages in langs. */
	public static Corpus restrict(Corpus corpus, Set<String> langs) {
		List<Integer> kept = new ArrayList<Integer>();
		List<String> keptLangs = new ArrayList<String>();
		for (int i = 0; i < corpus.langs.size(); i++)
			if (langs.contains(corpus.langs.get(i))) {
				kept.add(i);
				keptLangs.add(corpus.langs.get(i));
			}
		List<List<String>> keptRows = new ArrayList<List<String>>();
		for (List<String> row : corpus.rows) {
			List<String> keptRow = new ArrayList<String>();
			for (int i : kept)
				keptRow.add(row.get(i));
			keptRows.add(keptRow);
		}
		return new Corpus(keptLangs, keptRows);
	}

	/** The corpus without the languages in langs. */
	public static Corpus forget(Corpus corpus, Set<String> langs) {
		Set<String> others = new HashSet<String>(corpus.langs);
		others.removeAll(langs);
		return restrict(corpus, others);
	}

	public int getNWords() {
		return rows.size();
	}

	/** The known words of a row, by language. */
	public Map<String, String> getWords(int row) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (int i = 0; i < langs.size(); i++)
			if (!rows.get(row).get(i).equals(UNK))
				result.put(langs.get(i), rows.get(row).get(i));
		return result;
	}

	/** The known words of all rows. */
	public List<String> allWords() {
		List<String> result = new ArrayList<String>();
		for (int row = 0; row < rows.size(); row++)
			result.addAll(getWords(row).values());
		return result;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder(String.join("\t", langs)).append('\n');
		for (List<String> row : rows)
			result.append(String.join("\t", row)).append('\n');
		return result.toString();
	}
}
