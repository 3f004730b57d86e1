/*
 * The kinds of sequences that are aligned: words (phonemes), RNA and proteins.
 */
package ma;

import java.io.IOException;

import pepper.Encodings;

public enum SequenceType {
  PHONEMES, RNA, PROTEIN;

  /** The alphabet of this kind of sequence; proteins are split into hydrophobicity classes if asked. */
  public Encodings encodings(boolean hydrophobicityClasses) throws IOException {
    switch (this) {
      case PHONEMES: return Encodings.realEncoding();
      case RNA: return Encodings.rnaEncodings();
      default: return Encodings.proteinEncodings(hydrophobicityClasses);
    }
  }

  /** TKF91 with insertions and deletions ten times rarer than substitutions, over this alphabet. */
  public AffineGapAlignmentSampler.TKFParams defaultTKFParams() {
    try {
      return new AffineGapAlignmentSampler.TKFParams(0.1, 0.11, 1, encodings(false).getNumberOfPhonemes() - 1);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
