package ma;

/**
 * Kinds of aligned sequences.
 */
public enum SequenceType {
  RNA, PROTEIN
}
