/*
 * Prepares cognate word lists for the model. It reads a table whose header names the languages and
 * whose rows give a gloss and one word per language, and it drops any word with a character the
 * phoneme encoding cannot map. It then trains a pairwise alignment model on every pair of words
 * that share a gloss, builds a multiple alignment per gloss and writes the result as a padded
 * table. alignByGloss does all of this and is what run invokes; writeMSA repeats the read and
 * train steps per row and only logs its alignments. readMSA and convertPhonemeToLik turn an
 * aligned file into per-site likelihood rows.
 */
package pellenia;

import ev.hmm.HetPairHMM;
import ev.par.ExponentialFamily;
import ev.par.FeatureExtractor;

import fig.basic.IOUtils;
import fig.basic.Indexer;
import fig.basic.LogInfo;
import fig.basic.Option;
import fig.basic.Pair;

import goblin.Taxon;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ma.MSAPoset;
import ma.SequenceType;

import nuts.io.IO;
import nuts.maxent.MaxentClassifier;
import nuts.util.CollUtils;

import pepper.Encodings;

public class LanguageDataHandler implements Runnable {
	// -- alignment of MSAs over cognate set
	public static Encodings encoding = null;
	/**
	 * Marks an unobserved site; convertPhonemeToLik spreads its likelihood evenly over every
	 * phoneme.
	 */
	public static char NO_OBS_CHAR = '_';
	public static Indexer<Character> phonemes = null;

	/**
	 * When positive, alignByGloss uses only the first numLanguages language columns; zero keeps
	 * them all.
	 */
	@Option(required = false)
	public static int numLanguages = 0;
	@Option(required = false)
	public static int numGloss = 0;

	static {
		try {
			encoding = Encodings.realEncoding();
			phonemes = new Indexer<Character>();
		} catch (Exception e) {}
	}

	public static void alignByGloss(int numIter, String inputFile, String outputFile) throws IOException {
		ExponentialFamily.ExponentialFamilyOptions opt = new ExponentialFamily.ExponentialFamilyOptions();
		opt.encodingType = SequenceType.PHONEMES;
		FeatureExtractor.FeatureOptions fopt = new FeatureExtractor.FeatureOptions();
		fopt.hydrophobicModeling = false;
		ExponentialFamily fam = ExponentialFamily.createExpfam(new MaxentClassifier.MaxentOptions<>(), opt, fopt, null);
		BufferedReader reader = null;

		reader = IOUtils.openIn(inputFile);
		// Index 0 is the gloss column; language names start at index 1 and match the word
		// positions in every later row.
		String[] languages = reader.readLine().trim().split("\\s+");
		int L = languages.length;
		String line = null;
		int numLines = 0;

		Map<String, String[]> glossMap = CollUtils.map();
		int numSynonyms = 0;
		try {
		while ((line = reader.readLine()) != null) {
			LogInfo.logs("Processing line " + (++numLines));
			String[] w = line.split("\\s+");
			// Text from '(' onward is cut, so rows such as 'hand(1)' and 'hand(2)' merge into the
			// one gloss 'hand' and share one word array.
			String gloss = w[0].split("\\(")[0].trim();
			String[] wordList = glossMap.get(gloss);
			if (wordList == null) {
				// Indexed by column, so slot 0 stays unused and slot i holds the word for
				// languages[i].
				wordList = new String[L];
				glossMap.put(gloss, wordList);
			}

			for (int i = 1; i < w.length; i++) {
				String word = w[i].trim();

				// '?' marks a missing word; both it and any word holding a character with a
				// negative phone id are nulled and skipped.
				if (!word.equals("?")) {
					for (int s = 0; s < word.length(); s++) {
						if (encoding.char2PhoneId(word.charAt(s)) < 0) {
							w[i] = null;
							break;
						}
					}
					if (w[i] == null)
						continue;

					// The first accepted word per language and gloss is kept; later ones from
					// merged rows only raise the synonym count.
					if (wordList[i] == null)
						wordList[i] = w[i].trim();
					else {
						// only the first synonym of a gloss is collected
						numSynonyms++;
						LogInfo.logs("Synonym for '" + gloss + "' for " + "language=" + languages[i]);
					}
				} else
					w[i] = null;
			}
		}
		} finally {
			reader.close();
		}
		LogInfo.logs("num glosses=" + glossMap.size());
		LogInfo.logs("num synonyms=" + numSynonyms);

		if (numLanguages > 0) {
			// first column holds the gloss
			LogInfo.logs("numLanguages=" + (numLanguages + 1));
			// The extra one is for the gloss column: numLanguages = 4 gives L = 5, so columns 1 to
			// 4 are used.
			L = numLanguages + 1;
		}

		Indexer<Taxon> languageIndexer = new Indexer<Taxon>();
		// Indexer position i stands for column i + 1, which is how builders[i] is later matched to
		// a language.
		for (int i = 1; i < L; i++) {
			languageIndexer.add(new Taxon(languages[i]));
		}

		List<Pair<String, Map<Taxon, String>>> sequenceList = CollUtils.list();
		Map<String, List<Pair<TaxonWord, TaxonWord>>> glossPairMap = CollUtils.map();
		// For each gloss, sequences keeps the present words by taxon, and pairs lists each
		// unordered pair of present languages once, column i before j; k words give k(k-1)/2
		// pairs, so 4 words give 6.
		for (String gloss : glossMap.keySet()) {
			Map<Taxon, String> sequences = CollUtils.map();
			List<Pair<TaxonWord, TaxonWord>> pairs = CollUtils.list();

			String[] words = glossMap.get(gloss);
			int numWords = 0;
			for (int i = 1; i < L; i++) {
				String word1 = words[i];
				if (word1 != null) {
					Taxon taxon1 = new Taxon(languages[i]);
					TaxonWord tw1 = new TaxonWord(gloss, taxon1, word1);

					sequences.put(taxon1, word1);
					numWords++;
					for (int j = i + 1; j < L; j++) {
						String word2 = words[j];
						if (word2 == null)
							continue;
						Taxon taxon2 = new Taxon(languages[j]);
						TaxonWord tw2 = new TaxonWord(gloss, taxon2, word2);
						Pair<TaxonWord, TaxonWord> pair = new Pair<TaxonWord, TaxonWord>(tw1, tw2);
						pairs.add(pair);
					}
					// Only glosses with at least one word enter glossPairMap, so training skips
					// empty glosses while sequenceList still holds them with an empty map.
					glossPairMap.put(gloss, pairs);
				}
			}
			sequenceList.add(new Pair(gloss, sequences));
			LogInfo.logs("'" + gloss + "' contains " + numWords + " observations");
		}

		/*** TRAIN ***************************************************************/
		for (int iter = 0; iter < numIter; iter++) {
			LogInfo.logs("Training iteration " + iter);
			int numGloss = 0;

			for (String gloss : glossPairMap.keySet()) {
				List<Pair<TaxonWord, TaxonWord>> pairs = glossPairMap.get(gloss);
				LogInfo.logs("Processing " + gloss + " with " + pairs.size() + " pairs. " + (++numGloss) + "/"
						+ glossMap.size());

				for (int i = 0; i < pairs.size(); i++) {
					Pair<TaxonWord, TaxonWord> pair = pairs.get(i);
					String w1 = pair.getFirst().word;
					Taxon t1 = pair.getFirst().taxon;
					String w2 = pair.getSecond().word;
					Taxon t2 = pair.getSecond().taxon;
					HetPairHMM hh = fam.getHMM(w1, w2, t1, t2);
					fam.addSufficientStatistics(hh, t1, t2);
				}
			}
			fam.updateParameters();
		}

		/*** ALIGNMENT OF COGNATE SETS ****************************************************************/		
		List<String> data = CollUtils.list();

		for (Pair<String, Map<Taxon, String>> pair : sequenceList) {
			String gloss = pair.getFirst();
			Map<Taxon, String> sequences = pair.getSecond();
			// One builder per used language, in indexer order; each gets one character per
			// alignment column, so all rows come out the same length.
			StringBuilder[] builders = new StringBuilder[L - 1];
			for (int l = 0; l < L - 1; l++)
				builders[l] = new StringBuilder();

			MSAPoset poset = fam.maxRecallAlignFromAllPairs(sequences);
			LogInfo.logs(poset.toString());
			for (MSAPoset.Column column : poset.linearizedColumns()) {
				Map<Taxon, Integer> points = column.getPoints();
				for (int i = 0; i < L - 1; i++) {
					Taxon taxon = languageIndexer.getObject(i);
					// A language with no point in this column, including one with no word for the
					// gloss, gets '-' padding.
					if (!points.containsKey(taxon))
						builders[i].append('-');
					else {
						char ch = poset.charAt(column, taxon);
						builders[i].append(ch);
					}
				}
			}

			// line format: gloss followed by one aligned sequence per language
			StringBuilder lineBuilder = new StringBuilder();
			// Row layout is the gloss, then the padded sequences in the same language order as the
			// header.
			lineBuilder.append(gloss + " ");
			for (int i = 0; i < L - 1; i++) {
				LogInfo.logs(languageIndexer.getObject(i).toString() + ": " + builders[i].toString());
				lineBuilder.append(builders[i].toString() + " ");
			}
			data.add(lineBuilder.toString());
		}

		// The header is a 'gloss' label followed by the languages in indexer order, matching every
		// row.
		PrintWriter writer = new PrintWriter(new File(outputFile));
		// write header
		writer.write("gloss ");
		for (int l = 0; l < L - 1; l++)
			writer.print(languageIndexer.getObject(l).toString() + " ");
		writer.print("\n");
		// Rows that are blank after trimming are left out.
		for (int i = 0; i < data.size(); i++)
			if (data.get(i).trim().equals(""))
				;
			else
				writer.print(data.get(i) + "\n");
		writer.close();
	}

	/**
	 * Reads the same row format, but keeps each row as its own group instead of merging rows by
	 * gloss; its alignments are only logged.
	 */
	public static void writeMSA(int numIter, String filepath) throws IOException {
		// create exponential family and read the data
		ExponentialFamily.ExponentialFamilyOptions opt = new ExponentialFamily.ExponentialFamilyOptions();
		opt.encodingType = SequenceType.PHONEMES;
		FeatureExtractor.FeatureOptions fopt = new FeatureExtractor.FeatureOptions();
		fopt.hydrophobicModeling = false;
		ExponentialFamily fam = ExponentialFamily.createExpfam(new MaxentClassifier.MaxentOptions<>(), opt, fopt, null);
		BufferedReader reader = null;

		reader = IOUtils.openIn(filepath);
		String[] languages = reader.readLine().trim().split("\\s+");
		String line = null;
		int numLines = 0;

		List<Map<Taxon, String>> sequenceList = CollUtils.list();
		List<Map<Integer, String>> wordList = CollUtils.list();

		try {
		while ((line = reader.readLine()) != null) {
			LogInfo.logs("Processing line " + (++numLines));
			String[] data = line.split("\\s+");
			Map<Taxon, String> sequences = new HashMap<Taxon, String>();
			Map<Integer, String> words = new HashMap<Integer, String>();

			for (int i = 1; i < data.length; i++) {
				String word = data[i].trim();
				if (!word.equals("?")) {
					// check if word is valid data word
					for (int s = 0; s < word.length(); s++) {
						if (encoding.char2PhoneId(word.charAt(s)) < 0) {
							data[i] = null;
							break;
						}
					}
					if (data[i] == null)
						continue;
					// A valid word goes into both maps: by taxon for the alignment and by column
					// index for building training pairs.
					Taxon taxon = new Taxon(languages[i]);
					sequences.put(taxon, word);
					words.put(i, word);
				} else
					data[i] = null;
			}
			sequenceList.add(sequences);
			wordList.add(words);
		}
		} finally {
			reader.close();
		}

		/*** TRAIN ***************************************************************/
		for (int iter = 0; iter < numIter; iter++) {
			LogInfo.logs("Training iteration " + iter);
			int numGroups = 0;

			for (Map<Integer, String> words : wordList) {
				// Taking the keys as an array lets the i < j loops visit each unordered pair once,
				// in the HashMap's iteration order.
				Object[] keySet = words.keySet().toArray();
				LogInfo.logs("Processing group " + (++numGroups) + "/" + numLines + " with " + words.size() + " words");

				for (int i = 0; i < keySet.length; i++) {
					int l1 = (Integer) keySet[i];
					Taxon t1 = new Taxon(languages[l1]);
					String w1 = words.get(l1).trim();

					for (int j = i + 1; j < keySet.length; j++) {
						int l2 = (Integer) keySet[j];
						Taxon t2 = new Taxon(languages[l2]);
						String w2 = words.get(l2).trim();
						HetPairHMM hh = fam.getHMM(w1, w2, t1, t2);
						fam.addSufficientStatistics(hh, t1, t2);
					}

				}
			}
			fam.updateParameters();
		}

		/*** MAX RECALL ALIGNMENT ****************************************************************/
		for (Map<Taxon, String> sequences : sequenceList) {
			MSAPoset poset = fam.maxRecallAlignFromAllPairs(sequences);
			LogInfo.logs(poset.toString());
		}
	}

	// Read an MSA file with one taxon and its aligned sequence per line
	public static Map<Taxon, char[]> readMSA(String filepath) throws IOException {
		HashMap<Taxon, char[]> map = CollUtils.map();

		BufferedReader reader = IOUtils.openIn(filepath);
		String line = null;
		int numLines = 0;
		while ((line = reader.readLine()) != null) {
			numLines++;
			String[] data = line.split("\\s+");
			Taxon taxon = new Taxon(data[0].trim());
			// Each line needs at least two tokens; a repeated taxon replaces its earlier sequence.
			map.put(taxon, data[1].toCharArray());
		}
		reader.close();
		LogInfo.logs("numLines = " + numLines);

		return map;
	}

	/**
	 * Returns one row per site and one column per phoneme in the indexer. '_' gets 1/B in every
	 * column, while an observed character gets 1/B only in the column at its encoding phone id and
	 * 0 in the others; with 4 phonemes each nonzero entry is 0.25.
	 */
	public static double[][] convertPhonemeToLik(char[] data, Indexer<Character> phonemes) {
		int numPhonemes = phonemes.size();
		int S = data.length;
		int B = numPhonemes;
		double[][] lik = new double[S][B];
		double constantLik = 1.0 / (double) numPhonemes;
		for (int s = 0; s < S; s++) {
			char phoneme = data[s];
			if (phoneme == NO_OBS_CHAR) {
				// TODO: what should likelihoods of '_' map to?
				for (int b = 0; b < B; b++)
					lik[s][b] = constantLik;
			} else {
				lik[s][encoding.char2PhoneId(phoneme)] = constantLik;
			}
		}
		return lik;
	}

	/**
	 * One language's word for one gloss; alignByGloss pairs these to form training examples.
	 */
	public static class TaxonWord {
		public String gloss;
		public Taxon taxon;
		public String word;

		public TaxonWord(String gloss, Taxon taxon, String word) {
			this.gloss = gloss;
			this.taxon = taxon;
			this.word = word;
		}
	}

	@Override
	public void run() {
		try {
			// Five training iterations, with fixed input and output paths relative to the working
			// directory.
			alignByGloss(5, "data/processed/All.cog", "data/processed/final-data.txt");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static void main(String[] args) {
		IO.run(args, new LanguageDataHandler());
	}
}
