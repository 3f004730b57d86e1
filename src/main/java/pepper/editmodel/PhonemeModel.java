/*
 * The distribution of the words at the root of a tree: uniform over the phonemes of the encodings,
 * or given by a phoneme language model.
 */
package pepper.editmodel;

import java.io.Serializable;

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
}
