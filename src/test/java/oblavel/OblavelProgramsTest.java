/*
 * Exercises the grammar programs of oblavel. Parser and TypedParser are loaded from files of
 * weighted rules and compared with hand-computed derivation probabilities, and their demo mains
 * are checked against sampled sentences. GrammarReductor and SimpleGrammarExtractor run on a
 * two-tree treebank that treebank() writes.
 */
package oblavel;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.Capture;

public class OblavelProgramsTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private String treebank() throws Exception
  {
    File f = tmp.newFile("trees.mrg");
    // One tree sits inside an unlabelled outer bracket and the other under ROOT with a binarized
    // "@S->_NP" node, so both shapes are covered.
    Files.write(f.toPath(), ("( (S (NP-SBJ (DT The) (NN dog)) (VP (VBD barked)) (. .)) )\n"
        + "(ROOT (S (@S->_NP (NP (NNP Mary)) (VP (VBZ sees) (NP (NP (DT a) (NN cat))))) (. .)))\n").getBytes());
    return f.getPath();
  }

  /** Reads test/grammar2: the best derivation never scores below the sampled one. */
  @Test public void parserFindsDerivationsAtLeastAsGoodAsTheSampledOnes() throws Exception
  {
    String out = Capture.out(() -> Parser.main(new String[0]));
    String[] lines = out.split("\n");
    int sentences = 0;
    for (int i = 0; i < lines.length; i++)
      if (lines[i].startsWith("Sentence: ")) {
        sentences++;
        double sampled = Double.parseDouble(lines[i + 1].substring("Sampled score: ".length()));
        double best = Double.parseDouble(lines[i + 2].substring("Optimal score: ".length()));
        assertTrue(best >= sampled);
      }
    assertEquals(10, sentences);
    Parser p = Parser.loadParser("test/grammar2");
    assertEquals(0.15, p.parse(Arrays.asList("a", "b", "a")), 1e-12);
    assertEquals("(a b a : 0.150)", p.derivationString(Arrays.asList("a", "b", "a")).toString());
  }

  /** Reads test/astroGrammarOldFmt, where "the star shines" has probability 0.7 * 0.6. */
  @Test public void typedParserPrintsTheSampledSentenceFrequencies() throws Exception
  {
    String out = Capture.out(() -> TypedParser.main(new String[0]));
    assertTrue(out, out.startsWith("[[the, star, shines] : "));
    // 23 is the length of "[[the, star, shines] : ", so the frequency runs from there to the next
    // comma.
    double freq = Double.parseDouble(out.substring(23, out.indexOf(',', 23)));
    assertEquals(0.42, freq, 0.01);
  }

  @Test public void typedParserScoresASpanSeparatelyForEachNonterminalType() throws Exception
  {
    File grammar = tmp.newFile("g");
    // Each rule line is a probability, a tab and a rule.
    Files.write(grammar.toPath(), "0.5\tX0 -> a\n0.5\tX0 -> X0 X1\n0.8\tX1 -> b\n0.2\tX1 -> a\n".getBytes());
    TypedParser parser = TypedParser.loadParser(grammar.getPath());
    // The second "a" can only be X1, so the only derivation is X0 -> X0 X1 (0.5), then X0 -> a
    // (0.5) and X1 -> a (0.2), which gives 0.05.
    assertEquals(0.5 * 0.5 * 0.2, parser.parse(Arrays.asList("a", "a")), 1e-12);
    assertEquals("(X0 : (X0 : a : 0.500) (X1 : a : 0.200) : 0.050)", parser.derivationString(Arrays.asList("a", "a"), 0).toString());
  }

  @Test public void typedParserFollowsAUnaryCycleToTheBestDerivation() throws Exception
  {
    File grammar = tmp.newFile("g");
    Files.write(grammar.toPath(), "0.5\tX0 -> a\n0.5\tX0 -> X1\n0.9\tX0 -> X1 X1\n0.5\tX0 -> X0 X0\n0.9\tX1 -> X0\n".getBytes());
    TypedParser parser = TypedParser.loadParser(grammar.getPath());
    // X0 -> X1 X1 over (a)(a a), each X1 -> X0
    assertEquals(0.9 * (0.9 * 0.5) * (0.9 * 0.9 * (0.9 * 0.5) * (0.9 * 0.5)), parser.parse(Arrays.asList("a", "a", "a")), 1e-12);
  }

  @Test public void grammarReductorRemovesUnaryChainsAndSimplifiesLabels() throws Exception
  {
    String path = treebank();
    // The expected output shows the collapsing: the unary VP over VBD disappears, NP-SBJ becomes
    // NP, the "." label becomes XXX, the outer bracket and ROOT are removed and "@S->_NP" becomes
    // S.
    assertEquals("(S (NP (DT The) (NN dog)) (VBD barked) (XXX .))\n"
        + "(S (S (NNP Mary) (VP (VBZ sees) (NP (DT a) (NN cat)))) (XXX .))\n",
        Capture.out(() -> GrammarReductor.main(new String[] { path })));
  }

  @Test public void simpleGrammarExtractorCountsTheNonterminals() throws Exception
  {
    String path = treebank();
    // The count goes to the error stream, which is swapped for a buffer and restored in finally so
    // that later output is not lost.
    PrintStream oldErr = System.err;
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    System.setErr(new PrintStream(err, true));
    try { SimpleGrammarExtractor.main(new String[] { path }); }
    finally { System.setErr(oldErr); }
    // "", S, NP-SBJ, DT, NN, VP, VBD, ., ROOT, @S->_NP, NP, NNP, VBZ
    assertEquals("Grammar index created: 13 non terminals\n", err.toString());
  }
}
