/*
 * A choice of the HL model with more of its surroundings: the lengths of the current insertion
 * and deletion runs (cut down to their granularity buckets), the parent phones on either side of
 * the one at hand, and the phone of the new word before the previous one.
 */
package sage;

import goblin.CognateId;
import goblin.DerivationTree.Derivation;
import goblin.DerivationTree.DerivationNode;
import goblin.HLParams.ChoiceType;
import goblin.HLParams.HLContext;
import goblin.HLParams.HLOutcome;

import java.io.Serializable;

import nuts.maxent.LabeledInstance;
import nuts.util.Arbre;
import nuts.util.Counter;

import pepper.Encodings;

public class FatContext implements Serializable {
  private static final long serialVersionUID = 1L;

  public final HLContext base;
  public final int insLength, delLength, topPrev, topNext, botPrevPrev;

  private FatContext(HLContext base, int insLength, int delLength, int topPrev, int topNext, int botPrevPrev) {
    this.base = base;
    this.insLength = insLength;
    this.delLength = delLength;
    this.topPrev = topPrev;
    this.topNext = topNext;
    this.botPrevPrev = botPrevPrev;
  }

  /** A context with no more than the HL one, as for root choices. */
  public static FatContext baseFatContext(HLContext context) {
    int boundary = context.getEncodings().getBoundaryPhoneId();
    return new FatContext(context, 0, 0, boundary, boundary, boundary);
  }

  public static FatContext fatContext(HLContext context, int insLength, int delLength, int topPrev, int topNext,
      int botPrevPrev, CognateId id) {
    return fatContext(context, insLength, delLength, topPrev, topNext, botPrevPrev,
        FatFeatureExtractor.granularities());
  }

  private static FatContext fatContext(HLContext context, int insLength, int delLength, int topPrev, int topNext,
      int botPrevPrev, int[] granularities) {
    return new FatContext(context, bucket(insLength, granularities), bucket(delLength, granularities), topPrev,
        topNext, botPrevPrev);
  }

  private static int bucket(int length, int[] granularities) {
    int result = granularities[0];
    for (int g : granularities)
      if (g <= length) result = g;
    return result;
  }

  /** A choice made inside an insertion run already begun, which decides whether it grows longer. */
  public static boolean isLongIns(LabeledInstance<FatContext, HLOutcome> stat) {
    return stat.getInput().base.type == ChoiceType.INS && stat.getInput().insLength > 0;
  }

  /**
   * Counts the choices that make the words of the tree: the root word phone by phone, then each
   * derivation in the order FatGenerator samples it, insertions before the first parent phone and
   * after each kept one, and a substitution or deletion for each parent phone.
   */
  public static void addSuffStats(Counter<LabeledInstance<FatContext, HLOutcome>> suffStats,
      Arbre<DerivationNode> tree, int[] granularities, Encodings enc, CognateId id) {
    int boundary = enc.getBoundaryPhoneId();
    for (Arbre<DerivationNode> node : tree.nodes()) {
      DerivationNode contents = node.getContents();
      Derivation d = contents.getDerivation();
      if (node.isRoot() || d == null) {
        String word = boundary(enc) + contents.getWord();
        for (int i = 1; i <= word.length(); i++) {
          HLContext context = new HLContext(contents.getLanguage(), enc, enc.charAt(word, i - 1));
          suffStats.incrementCount(new LabeledInstance<FatContext, HLOutcome>(
              new HLOutcome(i < word.length() ? enc.charAt(word, i) : boundary), baseFatContext(context)), 1.0);
        }
        continue;
      }
      String top = boundary(enc) + d.getTop(), bot = boundary(enc) + contents.getWord();
      int[] ancestors = d.getAncestors();
      int j = 1, ins = 0, del = 0;
      for (int topPos = 0; topPos < top.length(); topPos++) {
        if (topPos > 0) {
          HLContext context = new HLContext(contents.getLanguage(), enc, ChoiceType.SUBDEL, enc.charAt(bot, j - 1),
              enc.charAt(top, topPos));
          FatContext fat = fatContext(context, ins, del, enc.charAt(top, topPos - 1), enc.charAt(top, topPos + 1),
              enc.charAt(bot, j - 2), granularities);
          boolean kept = j < bot.length() && ancestors[j - 1] == topPos - 1;
          suffStats.incrementCount(new LabeledInstance<FatContext, HLOutcome>(
              new HLOutcome(kept ? enc.charAt(bot, j) : enc.getNumberOfPhonemes()), fat), 1.0);
          if (!kept) {
            del++;
            continue;
          }
          ins = 0;
          del = 0;
          j++;
        }
        while (true) {
          HLContext context = new HLContext(contents.getLanguage(), enc, ChoiceType.INS, enc.charAt(bot, j - 1),
              enc.charAt(top, topPos));
          FatContext fat = fatContext(context, ins, del, enc.charAt(top, topPos - 1), enc.charAt(top, topPos + 1),
              enc.charAt(bot, j - 2), granularities);
          boolean inserted = j < bot.length() && ancestors[j - 1] == -1;
          suffStats.incrementCount(new LabeledInstance<FatContext, HLOutcome>(
              new HLOutcome(inserted ? enc.charAt(bot, j) : enc.getNumberOfPhonemes()), fat), 1.0);
          if (!inserted) break;
          ins++;
          j++;
        }
        ins = 0;
        del = 0;
      }
    }
  }

  private static char boundary(Encodings enc) {
    return enc.phoneId2Char(enc.getBoundaryPhoneId());
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof FatContext)) return false;
    FatContext other = (FatContext) o;
    return base.equals(other.base) && insLength == other.insLength && delLength == other.delLength
        && topPrev == other.topPrev && topNext == other.topNext && botPrevPrev == other.botPrevPrev;
  }

  @Override
  public int hashCode() {
    return ((((base.hashCode() * 31 + insLength) * 31 + delLength) * 31 + topPrev) * 31 + topNext) * 31
        + botPrevPrev;
  }

  @Override
  public String toString() {
    Encodings enc = base.getEncodings();
    return base + ",ins=" + insLength + ",del=" + delLength + ",topPrev=" + enc.phoneId2Char(topPrev) + ",topNext="
        + enc.phoneId2Char(topNext) + ",prev2=" + enc.phoneId2Char(botPrevPrev);
  }
}
