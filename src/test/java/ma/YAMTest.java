/*
 * Runs YAM end to end on generated corpora and on an MSF directory, with the script
 * stubs/bin/tkfalign as the Handel baseline, and parses the score line each system prints. It also
 * checks AffineGapAlignmentSampler's draws against the exact posterior over every derivation of CG
 * from AC. Finally it checks that ArbreInitializer builds a derivation tree that induces the gold
 * alignment it started from.
 */
package ma;

import static org.junit.Assert.*;

import goblin.CognateId;
import goblin.DataPrepUtils;
import goblin.DerivationTree.Derivation;
import goblin.DerivationTree.DerivationNode;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ma.AffineGapAlignmentSampler.DiscreteAffineGapParameters;
import ma.GeneratedCorpus.GeneratedCorpusOptions;

import nuts.util.Arbre;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.Capture;

public class YAMTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Goblin and the tkfalign stand-in both align a small generated corpus and are scored against gold. */
  @Test public void alignsGeneratedCorpusWithGoblinAndHandel() throws Exception
  {
    // The static path is set before each run, since the Handel baseline runs this executable.
    Baselines.tkfalign = new File("stubs/bin/tkfalign").getAbsolutePath();
    // No learning, two generated entries with root length 8, and a time limit of 2 per character.
    String out = Capture.out(() -> YAM.main(new String[] {"-generateCorpus", "true", "-learnType", "NO",
        "-go.nEntries", "2", "-go.rootLength", "8", "-maxTimePerCharacter", "2"}));
    // A score line is the name, two tabs, a score, two tabs and a score; both scores must lie in
    // [0, 1].
    Matcher m = Pattern.compile("(?m)^(Goblin|Handel)\t\t(\\S+)\t\t(\\S+)$").matcher(out);
    int n = 0;
    for (; m.find(); n++)
      for (int g = 2; g <= 3; g++)
        assertTrue(out, Double.parseDouble(m.group(g)) >= 0 && Double.parseDouble(m.group(g)) <= 1);
    // Exactly one Goblin line and one Handel line.
    assertEquals(out, 2, n);
  }

  /** With EM, the tkfalign stand-in aligns in the first evaluation only, so only that one reports its scores. */
  @Test public void reportsHandelOnlyInTheRoundItAligns() throws Exception
  {
    Baselines.tkfalign = new File("stubs/bin/tkfalign").getAbsolutePath();
    String out = Capture.out(() -> YAM.main(new String[] {"-generateCorpus", "true", "-learnType", "HOB", "-nEMIters", "1",
        "-go.nEntries", "4", "-go.rootLength", "8", "-maxTimePerCharacter", "2"}));
    assertEquals(out, 2, out.split("\nGoblin\t\t").length - 1);
    assertEquals(out, 1, out.split("\nHandel\t\t").length - 1);
  }

  /** s1 and s2 agree on their shared columns: UPGMA puts them at distance 0, and both Goblin and the tkfalign stand-in still align. */
  @Test public void alignsAnMsfWithRowsAtDistanceZero() throws Exception
  {
    Baselines.tkfalign = new File("stubs/bin/tkfalign").getAbsolutePath();
    Files.writeString(tmp.newFile("bb1.msf").toPath(), "//\n\n" + "s1   MKVLAT.GHEWQ\n" + "s2   MKVLATAGHEWQ\n"
        + "s3   MRVLS..GHDWQ\n" + "s4   MKILAT.GNEW.\n");
    // -bo.dataDir points YAM at the folder that holds bb1.msf.
    String out = Capture.out(() -> YAM.main(new String[] {"-bo.dataDir", tmp.getRoot().getPath(), "-learnType", "NO",
        "-maxTimePerCharacter", "2"}));
    assertTrue(out, Pattern.compile("(?m)^Goblin\t\t[.0-9]+\t\t[.0-9]+$").matcher(out).find());
    assertTrue(out, Pattern.compile("(?m)^Handel\t\t[.0-9]+\t\t[.0-9]+$").matcher(out).find());
  }

  /** Draws follow the posterior over the derivations; a tree built from an alignment induces it. */
  @Test public void samplesThePosteriorAndInitializesFromAlignments() throws Exception
  {
    // One row of four transition probabilities per state; 0.8 and 4 are passed as given.
    double[][] transitions = {{0.7, 0.1, 0.1, 0.1}, {0.6, 0.2, 0.1, 0.1}, {0.5, 0, 0.3, 0.2}};
    DiscreteAffineGapParameters params = new DiscreteAffineGapParameters(transitions, 0.8, 4);
    // These are the six ancestor vectors for the two symbols of CG: each entry is -1 or parent
    // index 0 or 1, and the parent indices used strictly increase.
    int[][] all = {{-1, -1}, {-1, 0}, {-1, 1}, {0, -1}, {0, 1}, {1, -1}};
    double[] exact = new double[all.length];
    double total = 0;
    for (int d = 0; d < all.length; d++)
      total += exact[d] = Math.exp(AffineGapAlignmentSampler.logLikelihood("AC", "CG", all[d], params));
    Map<String, Integer> counts = new HashMap<String, Integer>();
    Random rand = new Random(1);
    int nDraws = 20000;
    for (int i = 0; i < nDraws; i++)
      counts.merge(Arrays.toString(new AffineGapAlignmentSampler("AC", "CG", params).sample(rand).getAncestors()), 1, Integer::sum);
    for (int d = 0; d < all.length; d++)
      assertEquals(exact[d] / total, counts.getOrDefault(Arrays.toString(all[d]), 0) / (double) nDraws, 0.015);

    GeneratedCorpusOptions options = new GeneratedCorpusOptions();
    options.nEntries = 1;
    options.nTaxa = 5;
    // One generated entry over five taxa supplies the topology and the gold alignment.
    BioCorpus corpus = new GeneratedCorpus(options);
    CognateId id = corpus.intersectedIds().iterator().next();
    MultiAlignment gold = corpus.getMultiAlignment(id);
    // The leaves of the topology carry the gold sequences, and ArbreInitializer builds the
    // derivations on it.
    Arbre<DerivationNode> tree = new ArbreInitializer(gold, rand).init(
        DataPrepUtils.tree2arbre2(corpus.getTopology(id), gold.getSequences()));
    // The induced alignment must reproduce gold exactly, and each derivation must link its
    // parent's word to its own.
    assertEquals(gold, MultiAlignment.inducedMultiAlignment(tree));
    for (Arbre<DerivationNode> node : tree.nodes())
      if (!node.isRoot()) {
        Derivation d = node.getContents().getDerivation();
        assertEquals(node.getParent().getContents().getWord(), d.getTop());
        assertEquals(node.getContents().getWord(), d.getCurrentWord());
      }
  }
}
