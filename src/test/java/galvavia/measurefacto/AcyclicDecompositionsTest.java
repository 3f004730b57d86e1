package galvavia.measurefacto;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Random;
import java.util.Set;

import fig.basic.UnorderedPair;

import nuts.math.Graph;
import nuts.math.Graphs;

import org.junit.Test;

import testutil.Capture;

/**
 * Checks AcyclicDecompositions. Main must print 100 two-line results, with an unchanging first
 * line and "_------" as the second. `randomForestCover` must split a random 50-vertex graph into
 * several forests that together cover every edge, using only edges of the graph.
 */
public class AcyclicDecompositionsTest
{
  @Test public void mainPrintsTheSameCoverSizeOnEveryRun() throws Exception
  {
    String[] lines = Capture.out(() -> AcyclicDecompositions.main(new String[0])).split("\n");
    // 200 lines are 100 runs of two lines each.
    assertEquals(200, lines.length);
    for (int i = 0; i < 200; i += 2)
    {
      assertEquals(lines[0], lines[i]);
      assertEquals("_------", lines[i + 1]);
    }
  }

  @Test public void forestsCoverEveryEdgeOfTheGraph()
  {
    Graph<Integer> graph = AcyclicDecompositions.erdos(new Random(10), 50);
    // Edges not yet found in any forest; each forest's edges are removed below.
    Set<UnorderedPair<Integer, Integer>> uncovered = Graphs.edgeSet(graph);
    List<Graph<Integer>> forests = AcyclicDecompositions.randomForestCover(graph, new Random(1));
    for (Graph<Integer> forest : forests)
    {
      assertTrue(Graphs.isForest(forest));
      assertTrue(Graphs.edgeSet(graph).containsAll(Graphs.edgeSet(forest)));
      uncovered.removeAll(Graphs.edgeSet(forest));
    }
    assertTrue(uncovered.isEmpty());
    // The cover must use at least two forests.
    assertTrue(forests.size() > 1);
  }
}
