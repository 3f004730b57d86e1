/*
 * Features of the outcomes of the pair HMM's distributions: which characters are matched or
 * gapped and their classes, which transition is taken. Each feature is fired once shared by all
 * language pairs and once for the language pair at hand.
 */
package ev.par;

import ev.hmm.HetPairHMM;

import fig.basic.Option;

import java.util.ArrayList;
import java.util.List;

import pepper.Encodings;

public class FeatureExtractor {
  public static class FeatureOptions {
    @Option(gloss = "Class protein residues as hydrophobic or hydrophilic")
    public boolean hydrophobicModeling = false;
  }

  /** The kinds of distributions: emissions of the three states, then the transitions from each state. */
  static final int EMIT_MATCH = 0, EMIT_GAP_X = 1, EMIT_GAP_Y = 2, TRANS = 3, N_KINDS = TRANS + HetPairHMM.N_STATES;

  private final Encodings encodings;

  FeatureExtractor(Encodings encodings) {
    this.encodings = encodings;
  }

  /** Number of characters (the boundary excluded). */
  int nChars() {
    return encodings.getBoundaryPhoneId();
  }

  int nOutcomes(int kind) {
    if (kind == EMIT_MATCH) return nChars() * nChars();
    if (kind < TRANS) return nChars();
    return HetPairHMM.N_STATES + 1;
  }

  /** Outcomes of EMIT_MATCH are a * nChars() + b for the pair of characters (a, b). */
  List<String> features(int kind, int outcome, String languagePair) {
    List<String> base = new ArrayList<String>();
    if (kind == EMIT_MATCH) {
      int a = outcome / nChars(), b = outcome % nChars();
      base.add("M:" + encodings.phoneId2Char(a) + encodings.phoneId2Char(b));
      base.add(a == b ? "M:same" : "M:different");
      base.add("M:" + encodings.getEqClassDescription(encodings.phoneId2EqClassId(a)) + ">"
          + encodings.getEqClassDescription(encodings.phoneId2EqClassId(b)));
    } else if (kind < TRANS) {
      String prefix = kind == EMIT_GAP_X ? "X:" : "Y:";
      base.add(prefix + encodings.phoneId2Char(outcome));
      base.add(prefix + encodings.getEqClassDescription(encodings.phoneId2EqClassId(outcome)));
    } else
      base.add("T:" + (kind - TRANS) + ">" + outcome);
    List<String> result = new ArrayList<String>(base);
    for (String feature : base)
      result.add(languagePair + "/" + feature);
    return result;
  }
}
