/*
 * An alphabet of phonemes numbered 0..n-1, the last one being the word boundary '#', and a
 * partition of the phonemes into equivalence classes (the contexts of the edit model), each
 * described by a PhonemeEqClass.
 */
package pepper;

import fig.basic.Option;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuts.util.Indexer;

public class Encodings implements Serializable {
	private static final long serialVersionUID = 1L;

	@Option(gloss="Encodings used when there is no corpus: toy, real, protein, rna, or the name of registered encodings")
	public static String encodingsType = "toy";

	/** Feature table of the real encoding: one line per symbol, its 6th feature is "consonant" or "vowel". */
	private static final String realEncodingPath = "encodings/IPAFeatures";
	private static final int kindField = 5;

	private static final char boundaryChar = '#';
	private static final Map<String, Encodings> registered = new HashMap<String, Encodings>();
	private static Encodings real = null;

	private final String name;
	private final String phonemes;
	private final int[] eqClassOfPhone;
	private final List<PhonemeEqClass> eqClasses = new ArrayList<PhonemeEqClass>();

	/** classes[i] describes the class of the i-th ordinary phoneme; the boundary gets boundaryClass. */
	private Encodings(String name, String ordinaryPhonemes, List<String> classes, String boundaryClass) {
		this.name = name;
		this.phonemes = ordinaryPhonemes + boundaryChar;
		List<String> all = new ArrayList<String>(classes);
		all.add(boundaryClass);
		eqClassOfPhone = new int[phonemes.length()];
		for (int i = 0; i < phonemes.length(); i++) {
			PhonemeEqClass eqClass = new PhonemeEqClass(all.get(i));
			if (!eqClasses.contains(eqClass))
				eqClasses.add(eqClass);
			eqClassOfPhone[i] = eqClasses.indexOf(eqClass);
		}
	}

	private static Encodings contextFree(String name, String ordinaryPhonemes) {
		return new Encodings(name, ordinaryPhonemes, Collections.nCopies(ordinaryPhonemes.length(), "all"), "all");
	}

	/** 'a' (a vowel), 'b' and 'c' (consonants) and the boundary, each kind in its own class. */
	public static Encodings toyEncodings() {
		return new Encodings("toy", "abc", Arrays.asList("vowel", "consonant", "consonant"), "boundary");
	}

	/** The first n letters and the boundary, all in one class. */
	public static Encodings toyCtxFreeEncodings(int n) {
		StringBuilder letters = new StringBuilder();
		for (int i = 0; i < n; i++)
			letters.append((char) ('a' + i));
		return contextFree("toyCtxFree" + n, letters.toString());
	}

	/** The 20 amino acids; split into hydrophobic and hydrophilic classes if asked, else one class. */
	public static Encodings proteinEncodings(boolean hydrophobicityClasses) {
		String aminoAcids = "ACDEFGHIKLMNPQRSTVWY";
		if (!hydrophobicityClasses)
			return contextFree("protein", aminoAcids);
		List<String> classes = new ArrayList<String>();
		for (char c : aminoAcids.toCharArray())
			classes.add("AVILMFWC".indexOf(c) >= 0 ? "hydrophobic" : "hydrophilic");
		return new Encodings("protein", aminoAcids, classes, "boundary");
	}

	public static Encodings rnaEncodings() {
		return contextFree("rna", "ACGU");
	}

	/** The symbols of the IPA feature table at realEncodingPath (95 of them), in character order, classed as consonants and vowels. */
	public static synchronized Encodings realEncoding() throws IOException {
		if (real == null) {
			PhonemesFile table = PhonemesFile.load(realEncodingPath);
			List<Character> symbols = new ArrayList<Character>();
			for (char c : table)
				symbols.add(c);
			Collections.sort(symbols);
			StringBuilder ordinary = new StringBuilder();
			List<String> classes = new ArrayList<String>();
			for (char c : symbols) {
				ordinary.append(c);
				classes.add(table.getField(c, kindField));
			}
			real = new Encodings("real", ordinary.toString(), classes, "boundary");
		}
		return real;
	}

	public static Set<Character> allCharsInRealEnc() throws IOException {
		return realEncoding().allChars();
	}

	public static void registerEncodings(Encodings encodings) {
		registered.put(encodings.name, encodings);
	}

	public static Encodings getEncoding(String type) throws IOException {
		if (registered.containsKey(type)) return registered.get(type);
		if (type.equals("toy")) return toyEncodings();
		if (type.equals("real")) return realEncoding();
		if (type.equals("protein")) return proteinEncodings(true);
		if (type.equals("rna")) return rnaEncodings();
		throw new RuntimeException("Unknown encodings: " + type);
	}

	/** These encodings cut down to the given characters and the boundary, each keeping its class. */
	public Encodings restrict(Collection<Character> chars) {
		StringBuilder ordinary = new StringBuilder();
		List<String> classes = new ArrayList<String>();
		for (int i = 0; i < getBoundaryPhoneId(); i++)
			if (chars.contains(phonemes.charAt(i))) {
				ordinary.append(phonemes.charAt(i));
				classes.add(getEqClassDescription(eqClassOfPhone[i]));
			}
		return new Encodings(name, ordinary.toString(), classes, getEqClassDescription(getBoundaryEqClassId()));
	}

	public int getNumberOfPhonemes() { return phonemes.length(); }
	public int getNumberOfEqClasses() { return eqClasses.size(); }

	/** -1 for a character outside the alphabet. */
	public int char2PhoneId(char c) { return phonemes.indexOf(c); }
	public char phoneId2Char(int id) { return phonemes.charAt(id); }

	public int phoneId2EqClassId(int id) { return eqClassOfPhone[id]; }
	public int char2EqClassId(char c) { return phoneId2EqClassId(char2PhoneId(c)); }

	public int getBoundaryPhoneId() { return phonemes.length() - 1; }
	public int getBoundaryEqClassId() { return phoneId2EqClassId(getBoundaryPhoneId()); }

	public String getEqClassDescription(int eqClassId) { return eqClasses.get(eqClassId).toString(); }
	/** -1 for a class this encoding does not have. */
	public int getEqClassIndex(PhonemeEqClass eqClass) { return eqClasses.indexOf(eqClass); }

	/** Phone id of word[pos], or the boundary when pos is outside the word. */
	public int charAt(String word, int pos) {
		if (pos < 0 || pos >= word.length()) return getBoundaryPhoneId();
		return char2PhoneId(word.charAt(pos));
	}

	public Set<Character> allChars() {
		Set<Character> result = new LinkedHashSet<Character>();
		for (char c : phonemes.toCharArray())
			result.add(c);
		return result;
	}

	/** The ordinary phonemes (all but the boundary), indexed in phone id order. */
	public Indexer<Character> nonGapCharactersIndexer() {
		Indexer<Character> result = new Indexer<Character>();
		for (int i = 0; i < getBoundaryPhoneId(); i++)
			result.addToIndex(phonemes.charAt(i));
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Encodings)) return false;
		Encodings other = (Encodings) o;
		return phonemes.equals(other.phonemes) && Arrays.equals(eqClassOfPhone, other.eqClassOfPhone)
				&& eqClasses.equals(other.eqClasses);
	}

	@Override
	public int hashCode() {
		return 29 * phonemes.hashCode() + eqClasses.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder(name + " encodings:\n");
		for (int i = 0; i < phonemes.length(); i++)
			result.append(phonemes.charAt(i) + "\t" + getEqClassDescription(eqClassOfPhone[i]) + "\n");
		return result.toString();
	}
}
