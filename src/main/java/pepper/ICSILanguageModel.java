/*
 * A phoneme n-gram language model read from a file in the ARPA text format written by the
 * SRI/ICSI language-model tools: a \data\ header, then \1-grams:, \2-grams:, ... sections whose
 * lines are "log10prob<TAB>symbols separated by spaces[<TAB>log10backoff]", and \end\.
 */
package pepper;

import fig.prob.SampleUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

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

	/** A word drawn symbol by symbol after <s> until </s>, unseen n-grams backing off to shorter histories. */
	public String sample(Random rand) {
		List<String> vocabulary = new ArrayList<String>();
		int order = 1;
		for (String ngram : logProbs.keySet()) {
			int n = ngram.split(" ").length;
			if (n == 1 && !ngram.equals("<s>"))
				vocabulary.add(ngram);
			order = Math.max(order, n);
		}
		List<String> history = new ArrayList<String>();
		history.add("<s>");
		StringBuilder result = new StringBuilder();
		while (true) {
			List<String> context = history.subList(Math.max(0, history.size() - order + 1), history.size());
			double[] prs = new double[vocabulary.size()];
			for (int i = 0; i < prs.length; i++)
				prs[i] = prob(context, vocabulary.get(i));
			String next = vocabulary.get(SampleUtils.sampleMultinomial(rand, prs));
			if (next.equals("</s>"))
				return result.toString();
			result.append(next);
			history.add(next);
		}
	}

	private double prob(List<String> context, String symbol) {
		String ctx = String.join(" ", context);
		String ngram = ctx.isEmpty() ? symbol : ctx + " " + symbol;
		if (logProbs.containsKey(ngram))
			return Math.pow(10, logProbs.get(ngram));
		if (context.isEmpty())
			return 0;
		double backoff = logBackoffs.containsKey(ctx) ? logBackoffs.get(ctx) : 0;
		return Math.pow(10, backoff) * prob(context.subList(1, context.size()), symbol);
	}
}
