/*
 * The distribution of the words at the root of a tree: uniform over the phonemes of the encodings,
 * or given by a phoneme language model.
 */
package pepper.editmodel;

import java.io.Serializable;
import java.util.Random;

import pepper.Encodings;
import pepper.ICSILanguageModel;

public class PhonemeModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Encodings enc;
	/** null for the uniform model */
	private final ICSILanguageModel lm;

	public PhonemeModel(Encodings enc) {
		this(enc, null);
	}

	public PhonemeModel(Encodings enc, ICSILanguageModel lm) {
		this.enc = enc;
		this.lm = lm;
	}

	/** A root word of at least one symbol; the uniform model draws symbols until it draws the boundary. */
	public String sample(Random rand) {
		if (lm != null)
			return lm.sample(rand);
		StringBuilder result = new StringBuilder();
		int boundary = enc.getBoundaryPhoneId();
		for (int x = rand.nextInt(boundary); x != boundary; x = rand.nextInt(boundary + 1))
			result.append(enc.phoneId2Char(x));
		return result.toString();
	}
}
