/*
 * Exercises goblin's data preparation on the toy encodings. It samples derivations and unobserved
 * words on small trees and generates words down a topology. It also runs the PrepareInitParam,
 * PrepareEMData and PrepareTestData programs and restores their serialized outputs for checking.
 * Most tests share TOY, a homogeneous tracker whose per-context weights make the expected
 * posterior ratios easy to compute by hand. Input files go into a fresh temporary folder per test,
 * and the programs' outputs are read back through Execution.getFile.
 */
package goblin;

import static org.junit.Assert.*;

import fig.basic.IOUtils;
import fig.exec.Execution;

import goblin.DerivationTree.DerivationNode;

import java.io.File;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import nuts.math.MeasureZeroException;
import nuts.util.Arbre;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pepper.Encodings;
import pepper.editmodel.EditParam;
import pepper.editmodel.TreeSampler;
import testutil.Capture;

public class PrepareDataTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private String write(String name, String contents) throws Exception
  {
    // Files go under the rule's folder, which JUnit removes after each test.
    File file = new File(tmp.getRoot(), name);
    Files.writeString(file.toPath(), contents);
    return file.getPath();
  }

  /** Toy encodings; in each context: delete 1, keep 90, substitute 8, split 1 (sum 122). */
  private static ParamsTracker toyParams()
  {
    return new ParamsTrackers.HomoParamsTracker(TreeSampler.initEditParam(Encodings.toyEncodings(), null, 1, 90, 8, 1, false));
  }

  private String saveToyParams() throws Exception
  {
    String path = new File(tmp.getRoot(), "params.seri").getPath();
    // Serializes the shared TOY tracker so the programs can load it through -paramsPath.
    ParamsTrackers.saveParamsTracker(TOY, path);
    return path;
  }

  private static Object restore(String path) throws Exception
  {
    // Reads back one Java-serialized object, the form in which the heldout and test-data outputs
    // are checked here.
    ObjectInputStream ois = IOUtils.openBinIn(path);
    Object result = ois.readObject();
    ois.close();
    return result;
  }

  /** Each word must be the one its derivation produces. */
  private static void assertDerivationsMatchWords(Arbre<DerivationNode> tree)
  {
    // Only non-root nodes have a parent word, so only they carry a derivation to replay.
    for (Arbre<DerivationNode> node : tree.nodes())
      if (!node.isRoot())
        assertEquals(node.getContents().getWord(), node.getContents().getDerivation().getCurrentWord());
  }

  private static Arbre<DerivationNode> branch(String top, String bottom)
  {
    Map<String, String> words = new HashMap<String, String>();
    words.put("P", top);
    words.put("A", bottom);
    // Builds a two-node tree, P above A, from the Lisp-style topology and the word of each label.
    return DataPrepUtils.tree2arbre(DataPrepUtils.lisp2tree("(P A)"), words);
  }

  /**
   * A static field, built once when the class loads; every sampling test here draws with these
   * weights.
   */
  private static final ParamsTracker TOY = toyParams();

  private static String ancestors(String top, String bottom, Random rand)
  {
    // Samples A's derivation given both words; getAncestors gives, for each bottom position, the
    // index of the top symbol it came from, or -1 for an insertion.
    Arbre<DerivationNode> tree = DataPrepUtils.sampleDerivationsUsingObservedSampler(branch(top, bottom), TOY, rand);
    return Arrays.toString(tree.getChildren().get(0).getContents().getDerivation().getAncestors());
  }

  @Test public void derivationsAreDrawnFromTheirPosterior()
  {
    Random rand = new Random(1);
    // "ab" -> "b": delete a and keep b (1 * 90), or a -> b and delete b (8 * 1)
    int deleteFirst = 0, n = 2000;
    for (int i = 0; i < n; i++)
      if (ancestors("ab", "b", rand).equals("[1]")) deleteFirst++;
    // Weights 90 and 8 give 90/98 ≈ 0.918 for deleting a and keeping b, checked within 0.03 over
    // 2000 draws.
    assertEquals(90.0 / 98, deleteFirst / (double) n, 0.03);
    // a split keeps its symbol: a -> a b, a -> b a, a -> a a (taken as an insertion after it)
    assertEquals("[0, -1]", ancestors("a", "ab", rand));
    assertEquals("[-1, 0]", ancestors("a", "ba", rand));
    assertEquals("[0, -1]", ancestors("a", "aa", rand));
    // From a single symbol a, a split must keep a, so bc has probability zero and sampling throws
    // MeasureZeroException.
    try { ancestors("a", "bc", rand); fail(); } catch (MeasureZeroException e) { }
  }

  /** Q (unobserved, between P "a" and A "b") takes q among the characters of the tree with weight P(q | a) P(b | q). */
  @Test public void unobservedWordsAreDrawnGivenTheirNeighbours()
  {
    // Q's word is only a starting value, replaced on every draw.
    Map<String, String> words = new HashMap<String, String>();
    words.put("P", "a");
    words.put("Q", "a");
    words.put("A", "b");
    words.put("B", "c");
    Arbre<DerivationNode> tree = DataPrepUtils.tree2arbre(DataPrepUtils.lisp2tree("(P (Q A) B)"), words);
    // Only P, A and B are observed, so Q is the only word resampled.
    ObservationsTracker obs = new ObservationsTracker(Arrays.asList(new Taxon("P"), new Taxon("A"), new Taxon("B")));
    Encodings enc = Encodings.toyEncodings();
    EditParam param = TOY.getEditParam(new Taxon("Q"));
    // All words are one symbol long, so every edit is taken in the context with a boundary on both
    // sides.
    int bd = enc.getBoundaryEqClassId(), a = enc.char2PhoneId('a'), b = enc.char2PhoneId('b');
    double[] weights = new double[3];
    // B hangs off P rather than Q, so it does not enter q's weight.
    for (int q = 0; q < 3; q++)
      weights[q] = param.substitutionCost(bd, a, bd, q) * param.substitutionCost(bd, q, bd, b);
    Random rand = new Random(1);
    int[] counts = new int[3];
    int n = 3000;
    for (int i = 0; i < n; i++)
    {
      DataPrepUtils.sampleUnobservedWords(tree, obs, TOY, rand);
      String q = tree.getChildren().get(0).getContents().getWord();
      // Each draw may change only Q's word; P, A and B stay as given.
      assertEquals("(P:a (Q:" + q + " A:b) B:c)", tree.deepToString());
      counts[enc.char2PhoneId(q.charAt(0))]++;
    }
    for (int q = 0; q < 3; q++)
      assertEquals(weights[q] / (weights[0] + weights[1] + weights[2]), counts[q] / (double) n, 0.03);
  }

  @Test public void generatesWordsInPreOrderFromTheRoot()
  {
    Encodings enc = Encodings.toyEncodings();
    // Weights 0, 1, 0, 0 allow only keeping, so every node must copy the root word.
    EditParam keepAll = TreeSampler.initEditParam(enc, null, 0, 1, 0, 0, false);
    List<String> words = DataPrepUtils.generate(new Random(2), DataPrepUtils.lisp2tree("(P A (Q B C))"),
        new ParamsTrackers.HomoParamsTracker(keepAll));
    // The five words come back in pre-order: P, A, Q, B, C.
    assertEquals(5, words.size());
    assertFalse(words.get(0).isEmpty());
    // The root word is drawn over the toy phonemes a, b and c and is not empty.
    assertTrue(words.get(0).matches("[abc]+"));
    for (String word : words) assertEquals(words.get(0), word);
  }

  @Test public void prepareInitParamWritesTheInitialAndGeneratingParameters() throws Exception
  {
    // -initSelfSub 0 zeroes the keeping weight of the initial tracker, and -genSelfSub 50 sets it
    // for the generating one; printed output is discarded.
    Capture.out(() -> PrepareInitParam.main(new String[] {"-initSelfSub", "0", "-genSelfSub", "50"}));
    Encodings enc = Encodings.toyEncodings();
    int a = enc.char2PhoneId('a'), v = enc.char2EqClassId('a');
    EditParam init = ParamsTrackers.restoreParamsTracker(Execution.getFile("initParamTracker.seri")).getEditParam(new Taxon("X"));
    EditParam gen = ParamsTrackers.restoreParamsTracker(Execution.getFile("genParamTracker.seri")).getEditParam(new Taxon("X"));
    // Keeping a in context a _ a must follow -initSelfSub 0 exactly.
    assertEquals(0, init.substitutionCost(v, a, v, a), 0);
    // The total is 1 + 50 + 16/3 + 5/7 ≈ 57.05, with deletion 1, two substitutions of 8/3 and five
    // insertions of 1/7, so keeping gets 50/57.05 ≈ 0.876.
    assertEquals(50 / (1 + 50 + 16.0 / 3 + 5.0 / 7), gen.substitutionCost(v, a, v, a), 1e-9);
    // The parameter updater is written alongside the two trackers.
    assertTrue(new File(Execution.getFile("paramUpdater.seri")).exists());
  }

  /** An empty language list means the same parameters for every language. */
  @Test public void prepareInitParamWithNoLanguagesGivesHomogeneousParameters() throws Exception
  {
    // -langs with no value gives an empty language list.
    Capture.out(() -> PrepareInitParam.main(new String[] {"-langs"}));
    ParamsTracker init = ParamsTrackers.restoreParamsTracker(Execution.getFile("initParamTracker.seri"));
    // assertSame requires one shared EditParam object, not merely equal copies.
    assertSame(init.getEditParam(new Taxon("X")), init.getEditParam(new Taxon("Y")));
  }

  @Test public void prepareEMDataBuildsCognateTreesAndHeldout() throws Exception
  {
    String params = saveToyParams();
    // In brace form, P is above A and Q, and Q is above B and C.
    String topo = write("topo", "{P {A}{Q {B}{C}}}\n");
    // A question mark marks a missing word, and rows are numbered from 0 after the header.
    String corpus = write("corpus", "P\tA\tB\tC\n" + "abc\tab\tabc\tabcc\n" + "ba\t?\tba\tba\n" + "ca\tca\t?\t?\n"
        + "ax\ta\ta\ta\n" + "c\t?\t?\t?\n" + "bb\tbcb\tbb\t?\n");
    // -heldoutProp 1 holds out the P word of every kept row.
    Capture.out(() -> PrepareEMData.main(new String[] {"-paramsPath", params, "-topo", topo, "-wordsPath", corpus,
        "-heldoutLang", "P", "-heldoutProp", "1"}));
    CognateSet cs = CognateSet.restoreCognateSet(Execution.getFile("initCognateSet.seri"));
    Heldout heldout = (Heldout) restore(Execution.getFile("heldout.seri"));
    // rows 3 (unknown x) and 4 (a single word) are left out; all others are held out for P, filled in from below
    assertEquals(4, cs.size());
    assertEquals(4, heldout.size());
    // A CognateId is the corpus path, a colon and the row index; row 1 is ba, ?, ba, ba.
    Arbre<DerivationNode> row1 = cs.getTree(new CognateId(corpus + ":1"));
    // A is missing in row 1, so its leaf is dropped and P is left with Q as its only child.
    assertEquals("(P (Q B C))", Arbre.arbreToArbreOfStrings(DataPrepUtils.arbreDeriv2Lang(row1)).deepToString());
    assertDerivationsMatchWords(row1);
    for (String lang : new String[] {"P", "Q"})
      assertFalse(cs.getObs(new CognateId(corpus + ":1")).isObserved(new Taxon(lang)));
    // With B and C both ba and keeping weighted 90, the filled-in root word here is ba.
    assertEquals("ba", row1.getContents().getWord());
  }

  @Test public void prepareTestDataSavesADerivationPerRow() throws Exception
  {
    String params = saveToyParams();
    // Here the topology is passed inline as a Lisp string rather than as a file.
    String corpus = write("corpus", "P\tA\tB\n" + "abc\tab\tabc\n" + "ba\tbba\tb\n");
    String out = new File(tmp.getRoot(), "out").getPath();
    Capture.out(() -> PrepareTestData.main(new String[] {"-paramsPath", params, "-topo", "(P A B)", "-wordsPath", corpus,
        "-outputPath", out}));
    @SuppressWarnings("unchecked")
    List<Arbre<DerivationNode>> trees = (List<Arbre<DerivationNode>>) restore(out);
    assertEquals(2, trees.size());
    // Row 1 is ba, bba, b, and the second restored tree carries these words as read.
    assertEquals("(P:ba A:bba B:b)", trees.get(1).deepToString());
    assertDerivationsMatchWords(trees.get(1));
  }
}
