package ev.poi.processors;

import static org.junit.Assert.*;

import conifer.fastmetrics.CladeMetrics;
import conifer.fastmetrics.CladeMetrics.TreeMetric;

import fig.basic.UnorderedPair;

import goblin.Taxon;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pty.RootedTree;
import pty.UnrootedTree;

/**
 * Feeds three weighted four-taxon trees into TreeDistancesProcessor and round-trips it through
 * Java serialization. It then checks the weighted pairwise distances, the resolved and majority
 * consensus trees, and the mode.
 */
public class TreeDistancesProcessorTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes the newick string to a temporary file and loads it as a rooted tree.
   */
  private RootedTree tree(String newick) throws Exception
  {
    File file = tmp.newFile();
    Files.write(file.toPath(), newick.getBytes());
    return RootedTree.Util.load(file);
  }

  /** Three topologies, none with half the weight; all branches 1. */
  @Test public void consensusMeanDistancesAndModeOfWeightedTrees() throws Exception
  {
    RootedTree heaviest = tree("((A:1,B:1):1,(C:1,D:1):1);");
    TreeDistancesProcessor processor = new TreeDistancesProcessor();
    // The weights 0.4, 0.35 and 0.25 sum to 1.
    processor.process(heaviest, 0.4);
    processor.process(tree("((A:1,C:1):1,(B:1,D:1):1);"), 0.35);
    processor.process(tree("((A:1,D:1):1,(B:1,C:1):1);"), 0.25);

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new ObjectOutputStream(bytes).writeObject(processor);
    // Every later check runs on the deserialized copy, so the accumulated state must survive
    // serialization.
    processor = (TreeDistancesProcessor) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

    // A and B are sisters in the first tree (1 + 1 = 2) and 4 apart in the others, giving 0.8 +
    // 1.4 + 1.0 = 3.2. The pair is keyed as (B, A), so order must not matter.
    assertEquals(0.4 * 2 + 0.35 * 4 + 0.25 * 4, processor.getMeanDistances().getCount(new UnorderedPair<Taxon, Taxon>(new Taxon("B"), new Taxon("A"))), 1e-9);
    // Four taxa give 6 unordered pairs.
    assertEquals(6, processor.getMeanDistances().keySet().size());

    Map<TreeMetric, Double> resolved = CladeMetrics.computeTreeMetrics(heaviest, processor.getConsensus(true));
    // The resolved consensus matches the heaviest tree in topology (RF 0) and in branch lengths
    // (KF 0).
    assertEquals(0.0, resolved.get(TreeMetric.RF), 0.0);
    assertEquals(0.0, resolved.get(TreeMetric.KF), 1e-9);
    // No split reaches half the weight (0.4, 0.35, 0.25), so the majority consensus has 4 leaves
    // and one inner vertex, 5 in all.
    UnrootedTree majority = processor.getConsensus(false);
    assertEquals(5, majority.getTopology().vertexSet().size());
    assertEquals(1.0, CladeMetrics.computeTreeMetrics(heaviest, majority).get(TreeMetric.RF), 0.0);

    // The mode is the tree with weight 0.4, compared by its string form.
    assertEquals(heaviest.toString(), processor.getMode().toString());
  }
}
