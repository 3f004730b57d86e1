/*
 * A phoneme n-gram language model read from a file in the ARPA text format written by the
 * SRI/ICSI language-model tools: a \data\ header, then \1-grams:, \2-grams:, ... sections whose
 * lines are "log10prob<TAB>symbols separated by spaces[<TAB>log10backoff]", and \end\.
 */
package pepper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import nuts.io.IO;

public class ICSILanguageModel implements Serializable {
	private static final long serialVersionUID = 1L;

	/** log10 probability and log10 back-off weight of each n-gram, keyed by its symbols joined with a space. */
	private final Map<String, Double> logProbs = new HashMap<String, Double>();
	private final Map<String, Double> logBackoffs = new HashMap<String, Double>();

	public ICSILanguageModel(String path) {
		int order = 0;
		for (String line : IO.i(path)) {
			line = line.trim();
			if (line.matches("\\\\[0-9]+-grams:")) {
				order = Integer.parseInt(line.substring(1, line.indexOf('-')));
			} else if (line.startsWith("\\")) {
				order = 0;
			} else if (order > 0 && !line.isEmpty()) {
				String[] fields = line.split("\\s+");
				if (fields.length < order + 1 || fields.length > order + 2)
					throw new RuntimeException("Bad " + order + "-gram line in " + path + ": " + line);
				StringBuilder ngram = new StringBuilder(fields[1]);
				for (int i = 2; i <= order; i++)
					ngram.append(' ').append(fields[i]);
				logProbs.put(ngram.toString(), Double.parseDouble(fields[0]));
				if (fields.length == order + 2)
					logBackoffs.put(ngram.toString(), Double.parseDouble(fields[order + 1]));
			}
		}
		if (logProbs.isEmpty())
			throw new RuntimeException("No n-grams in " + path);
	}
}
