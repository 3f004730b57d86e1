/*
 * Saves edit parameters into a temporary file through ParamsTrackers.saveParamsTracker. It then
 * runs the ParamsTrackers and ViewParams command-line tools on that path and parses weights back
 * out of their printed text. Both tools print weights normalised by SUM, the total of the initial
 * weights left in one context.
 */
package goblin;

import static org.junit.Assert.*;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

import pepper.Edit;
import pepper.Encodings;
import pepper.editmodel.EditParam;
import pepper.editmodel.OldMain;
import pepper.editmodel.PhonemeModel;
import pepper.editmodel.TreeSampler;
import testutil.Capture;

public class ParamsTrackersTest
{
  /** The initial parameters as PrepareInitParam builds them on the toy encodings (4 phonemes with the boundary). */
  private static EditParam initParam()
  {
    Encodings enc = Encodings.toyEncodings();
    // Uses deletion 1, keeping 90, substitution 8/3 and insertion 1/7 over the toy insert, delete
    // and substitute rules, then removes transitions into the boundary, which is why SUM counts
    // only five insertions.
    return TreeSampler.initEditParam(enc, new HashSet<Edit>(OldMain.inDelSubRules(enc)), 1, 90, 8.0 / 3, 1.0 / 7, false)
        .removeTransitionsToBoundary();
  }

  // Left after removing the transitions to '#': del 1, keep 90, 2 substitutions of 8/3, 5 insertions of 1/7.
  private static final double SUM = 1 + 90 + 2 * 8.0 / 3 + 5.0 / 7;

  private static String save(ParamsTracker tracker) throws Exception
  {
    File file = File.createTempFile("tracker", ".seri");
    ParamsTrackers.saveParamsTracker(tracker, file.getPath());
    return file.getPath();
  }

  /** The number printed after the first occurrence of prefix. */
  private static double weight(String out, String prefix)
  {
    // The number must be the last thing on its line, since parsing runs up to the next newline
    // after the prefix.
    int start = out.indexOf(prefix) + prefix.length();
    return Double.parseDouble(out.substring(start, out.indexOf('\n', start)));
  }

  @Test public void printsTheEditParametersOfALanguage() throws Exception
  {
    Encodings enc = Encodings.toyEncodings();
    Map<Taxon, EditParam> byLang = new HashMap<Taxon, EditParam>();
    byLang.put(new Taxon("A"), initParam());
    String path = save(new ParamsTrackers.ParamsTrackerMap(byLang, new PhonemeModel(enc)));
    // The arguments are the saved path and a language name; the map holds only A.
    String out = Capture.out(() -> ParamsTrackers.main(new String[] {path, "A"}));
    assertTrue(out.contains("In the env. vowel a consonant\n"));
    // Keeping a between a vowel and a consonant gets 90 / SUM, about 90 / 97.05 ≈ 0.93.
    assertEquals(90 / SUM, weight(out, "\ta -> a / vowel _ consonant : "), 1e-12);
    // Inserting b before a gets the insertion weight 1/7 divided by the same SUM.
    assertEquals(1.0 / 7 / SUM, weight(out, "\ta -> b a / vowel _ consonant : "), 1e-12);
    assertFalse(out.contains("NaN"));
    // B is absent from the map, so the lookup must fail with a RuntimeException.
    try { ParamsTrackers.main(new String[] {path, "B"}); fail(); } catch (RuntimeException e) { }
  }

  @Test public void viewParamsListsTheEditsAboveTheThreshold() throws Exception
  {
    String path = save(new ParamsTrackers.HomoParamsTracker(initParam()));
    // Threshold 0.02 keeps substitutions (8/3 / SUM ≈ 0.027) but drops deletion (1 / SUM ≈ 0.010)
    // and insertions (1/7 / SUM ≈ 0.0015).
    String out = Capture.out(() -> ViewParams.main(new String[] {"-path", path, "-langString", "anyLang", "-threshold", "0.02"}));
    assertEquals(8.0 / 3 / SUM, weight(out, "a -> b / vowel _ boundary\t"), 1e-12);
    // 3 phonemes x 9 contexts x 2 substitutions; keeping (filtered) and the rarer edits are not listed
    assertEquals(54, out.split("\t").length - 1);
    // Neither self-substitutions nor deletions may appear in the listing.
    assertFalse(out.contains("a -> a /") || out.contains("a -> /"));
  }
}
