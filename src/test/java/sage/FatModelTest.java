/*
 * Tests the feature-rich edit model. One test writes a gold weight counter and runs FatModelTester
 * in a child JVM, which prints the gold model's probabilities beside those of a refitted model.
 * The other builds a one-branch derivation over protein phones and checks the sufficient
 * statistics FatContext.addSuffStats collects, one count per choice.
 */
package sage;

import static org.junit.Assert.*;

import java.io.File;
import java.io.ObjectOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fig.basic.IOUtils;
import goblin.CognateId;
import goblin.DerivationTree.Derivation;
import goblin.DerivationTree.DerivationNode;
import goblin.HLParams.ChoiceType;
import goblin.HLParams.HLContext;
import goblin.HLParams.HLOutcome;
import goblin.Taxon;
import nuts.maxent.LabeledInstance;
import nuts.util.Arbre;
import nuts.util.Counter;
import pepper.Encodings;
import testutil.ChildJvm;

public class FatModelTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Gold stop probability of a long insertion is e^4/(e^4+20) with 20 ordinary protein phones; the refitted one is a probability. */
  @Test public void testerComparesGoldAndRefittedModels() throws Exception
  {
    Counter<Object> weights = new Counter<Object>();
    weights.setCount("INS|o=*", 4.0);
    weights.setCount("SUBDEL|same", 4.0);
    weights.setCount("ROOT|o=#", 2.0);
    File gold = new File(tmp.getRoot(), "gold.counter");
    ObjectOutputStream out = IOUtils.openBinOut(gold.getPath());
    out.writeObject(weights);
    out.close();
    // Printed rows are tab-separated, with the gold probability in the second cell and the
    // refitted one in the third.
    String printed = ChildJvm.out(tmp.getRoot(), "", "sage.FatModelTester", "-goldParams", gold.getPath(),
        "-doSample", "false", "-nTrees", "10", "-evalInterval", "10", "-constructionEvalIters", "5", "-nEval", "3",
        "-bfe.ignoreLanguages", "true");
    // e^4 is about 54.6, so the expected value is 54.6 / 74.6, roughly 0.732.
    double expected = Math.exp(4) / (Math.exp(4) + 20);
    int rows = 0;
    for (String line : printed.split("\n"))
      if (line.contains("INS,") && line.contains("ins=1")) {
        String[] cells = line.trim().split("\t");
        assertEquals(line, expected, Double.parseDouble(cells[1]), 1e-9);
        double estimated = Double.parseDouble(cells[2]);
        assertTrue(line, estimated > 0 && estimated < 1);
        rows++;
      }
    assertTrue(printed, rows > 0);
  }

  /** Parent "ab" becomes "cd": a kept as c, d inserted after it, b deleted; the root word's phones end with the boundary. */
  @Test public void suffStatsReplayTheChoicesOfADerivation()
  {
    Encodings enc = Encodings.proteinEncodings(true);
    Taxon p = new Taxon("p"), c = new Taxon("c");
    // The words use the first four protein phones: a is phones 0 and 1, and b is phones 2 and 3.
    String a = "" + enc.phoneId2Char(0) + enc.phoneId2Char(1), b = "" + enc.phoneId2Char(2) + enc.phoneId2Char(3);
    Arbre<DerivationNode> tree = new Arbre<DerivationNode>(new DerivationNode(p, a));
    // In the alignment, index 0 links the first parent phone to child position 0, and -1 leaves
    // the second without a child phone.
    tree.addLeaves(new Arbre<DerivationNode>(new DerivationNode(c, b, new Derivation(new int[] {0, -1}, a, b))));
    Counter<LabeledInstance<FatContext, HLOutcome>> stats = new Counter<LabeledInstance<FatContext, HLOutcome>>();
    FatContext.addSuffStats(stats, tree, FatFeatureExtractor.granularities(), enc, CognateId.dummy);
    // One count per choice: three from the root word, whose phones end with the boundary, and five
    // from the branch.
    assertEquals(3 + 5, stats.totalCount(), 0);
    int n = enc.getNumberOfPhonemes(), hash = enc.getBoundaryPhoneId();
    // stop after the inserted d: one insertion in the run, previous phones d and c
    FatContext stop = FatContext.fatContext(new HLContext(c, enc, ChoiceType.INS, 3, 0), 1, 0, hash, 1, 2, CognateId.dummy);
    assertEquals(1, stats.getCount(new LabeledInstance<FatContext, HLOutcome>(new HLOutcome(n), stop)), 0);
    // b deleted after the run was reset
    FatContext del = FatContext.fatContext(new HLContext(c, enc, ChoiceType.SUBDEL, 3, 1), 0, 0, 0, hash, 2, CognateId.dummy);
    assertEquals(1, stats.getCount(new LabeledInstance<FatContext, HLOutcome>(new HLOutcome(n), del)), 0);
    FatContext rootEnd = FatContext.baseFatContext(new HLContext(p, enc, 1));
    // The root word's closing boundary is counted once.
    assertEquals(1, stats.getCount(new LabeledInstance<FatContext, HLOutcome>(new HLOutcome(hash), rootEnd)), 0);
  }
}
