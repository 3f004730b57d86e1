package conifer.fastmetrics;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

import pty.RootedTree;
import pty.UnrootedTree;

public class CladeMetricsTest
{
  private static RootedTree tree(String newick) throws Exception
  {
    File file = File.createTempFile("tree", ".newick");
    file.deleteOnExit();
    Files.write(file.toPath(), newick.getBytes());
    return RootedTree.Util.load(file);
  }

  @Test public void splitsIgnoreRootingAndCountSwappedClades() throws Exception
  {
    RootedTree t = tree("((a:1,b:2)x:0.5,(c:3,d:4)y:1.5)r;");
    // the same unrooted tree, rooted at x: the root's two edges become one of length 2
    UnrootedTree sameTree = tree("(a:1,b:2,(c:3,d:4)y:2)x;").getUnrooted();
    Map<CladeMetrics.TreeMetric, Double> same = CladeMetrics.computeTreeMetrics(t, sameTree);
    assertEquals(0.0, same.get(CladeMetrics.TreeMetric.RF), 0.0);
    assertEquals(0.0, same.get(CladeMetrics.TreeMetric.KF), 1e-12);

    // a and c swapped: split {c,b}|{a,d} replaces {a,b}|{c,d}; leaf lengths a 1 vs 3, c 3 vs 1
    RootedTree swapped = tree("((c:1,b:2)x:0.5,(a:3,d:4)y:1.5)r;");
    Map<CladeMetrics.TreeMetric, Double> metrics = CladeMetrics.computeTreeMetrics(t, swapped);
    assertEquals(2.0, metrics.get(CladeMetrics.TreeMetric.RF), 0.0);
    assertEquals(Math.sqrt(4 + 4 + 4 + 4), metrics.get(CladeMetrics.TreeMetric.KF), 1e-12);
  }
}
