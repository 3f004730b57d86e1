package pepper.editmodel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pepper.Edit;
import pepper.Encodings;

public class OldMain {

	/**
	 * The real (IPA) encodings cut down to the characters of the words; characters the IPA table
	 * does not know are left out, so words using them count as having unknown characters.
	 */
	public static Encodings createEncodings(Collection<String> words) throws IOException {
		Set<Character> chars = new HashSet<Character>();
		for (String word : words)
			for (char c : word.toCharArray())
				chars.add(c);
		return Encodings.realEncoding().restrict(chars);
	}

	/**
	 * In every context [c1, c2], the deletion of x, its substitution by any y (x itself included)
	 * and its fissions x z and y x, the insertions of a symbol after or before it.
	 */
	public static List<Edit> inDelSubRules(Encodings enc) {
		List<Edit> rules = new ArrayList<Edit>();
		int NC = enc.getNumberOfEqClasses();
		int A = enc.getNumberOfPhonemes();
		for (int c1 = 0; c1 < NC; c1++)
			for (int x = 0; x < A; x++)
				for (int c2 = 0; c2 < NC; c2++) {
					rules.add(new Edit(enc, c1, x, c2));
					for (int y = 0; y < A; y++) {
						rules.add(new Edit(enc, c1, x, c2, y));
						rules.add(new Edit(enc, c1, x, c2, x, y));
						if (y != x)
							rules.add(new Edit(enc, c1, x, c2, y, x));
					}
				}
		return rules;
	}
}
