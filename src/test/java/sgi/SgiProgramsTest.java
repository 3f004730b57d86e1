/*
 * Tests the sgi programs on two tiny parallel treebanks, ZH and EN, with two trees each. write()
 * creates parent directories and encodes text in a chosen charset. PrepareExperimentalCorpus
 * relies on that to read a Chinese side stored in GB18030.
 */
package sgi;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;

import goblin.DataPrepUtils;
import nuts.util.Indexer;
import nuts.util.Tree;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.Capture;

public class SgiProgramsTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private static final String ZH = "(ROOT (IP (NP (NR zhang)) (VP (VV chi) (NP (NN fan)))))\n"
      + "(ROOT (IP (NP (PN ta)) (VP (VV kan) (NP (NN shu)))))\n";
  private static final String EN = "(ROOT (S (NP (NNP Zhang)) (VP (VBZ eats) (NP (NN rice)))))\n"
      + "(ROOT (S (NP (PRP he)) (VP (VBZ reads) (NP (NNS books)))))\n";

  private String write(File file, String contents, String charset) throws Exception
  {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), contents.getBytes(Charset.forName(charset)));
    return file.getPath();
  }

  @Test public void mainSamplesSynchronousRulesOverBothLanguages() throws Exception
  {
    // The 12 terminals are zhang chi fan ta kan shu and Zhang eats rice he reads books.
    String zh = write(new File(tmp.getRoot(), "zh"), ZH, "UTF-8"), en = write(new File(tmp.getRoot(), "en"), EN, "UTF-8");
    String out = Capture.out(() -> Main.main(new String[] {zh, en}));
    // non-terminals of both sides are indexed: ROOT IP NP NR VP VV NN PN and S NNP VBZ PRP NNS
    assertTrue(out.contains("Index sizes:13,12"));
    // Each first tree has 11 nodes, for example ROOT IP NP NR zhang VP VV chi NP NN fan.
    assertEquals(20, out.split("tree sizes:11,11").length - 1);
    // with the inside scores filled in, rules with synchronized children get sampled
    assertTrue(out.contains("), ("));
  }

  @Test public void hierarchicalAlignerDemoSumsTheRuleDerivations() throws Exception
  {
    // no-sync, B~C and E~C
    String[] lines = Capture.out(() -> HierarchicalAligner.main(new String[0])).trim().split("\n");
    assertEquals("3.0", lines[lines.length - 1]);
  }

  @Test public void scoreFctDemoCollapsesTheTreeletAroundAChild() throws Exception
  {
    assertTrue(Capture.out(() -> ScoreFct.main(new String[0])).endsWith("(a d f g c )\n"));
  }

  /** Two terminals, one non-terminal: each of the rule's two words has prior 1/2. */
  @Test public void collapsedScoreDrawsWordsUniformlyFromTheTerminals()
  {
    Indexer<String> terms = new Indexer<String>(), nonTerms = new Indexer<String>();
    terms.addToIndex(new String[] {"x", "y"});
    nonTerms.addToIndex(new String[] {"A"});
    ScoreFct f = new ScoreFct.CollapsedDPScoreFct(terms, nonTerms);
    ScoreFct.RuleTreelet t = f.extractRuleTreelet(DataPrepUtils.lisp2tree("(A x)"), new ArrayList<Tree<String>>());
    // The rule pairs the treelet with itself under the identity alignment.
    assertEquals(1 / 3.0 * 0.5 * 0.5 * 0.1 * 0.1 * 0.9, f.score(new ScoreFct.Rule(t, t, ScoreFct.identity)), 1e-12);
  }

  @Test public void prepareExperimentalCorpusJoinsTheFilesWithEqualTreeCounts() throws Exception
  {
    File zh = new File(tmp.getRoot(), "zhd"), en = new File(tmp.getRoot(), "end");
    // Pair f1 has one tree on each side and is kept; f2 has 2 trees against 4 and f3 has no
    // Chinese file, so only f1 reaches the output.
    write(new File(zh, "f1"), "(ROOT (IP (NP (NR \u5f20)) (VP (VV \u5403))))\n", "GB18030");
    write(new File(en, "f1"), "(ROOT (S (NP (NNP Zhang)) (VP (VBZ eats))))\n", "UTF-8");
    write(new File(zh, "f2"), ZH, "GB18030");
    write(new File(en, "f2"), EN + EN, "UTF-8");
    write(new File(en, "f3"), EN, "UTF-8");
    String out = new File(tmp.getRoot(), "out").getPath();
    Capture.out(() -> PrepareExperimentalCorpus.main(new String[] {zh.getPath(), en.getPath(), out}));
    assertEquals("(ROOT (IP (NP (NR \u5f20)) (VP (VV \u5403))))\n", Files.readString(new File(out + ".zh").toPath()));
    assertEquals("(ROOT (S (NP (NNP Zhang)) (VP (VBZ eats))))\n", Files.readString(new File(out + ".en").toPath()));
  }
}
