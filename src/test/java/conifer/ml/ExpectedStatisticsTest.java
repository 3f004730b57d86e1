package conifer.ml;

import static org.junit.Assert.*;

import ma.RateMatrixLoader;
import nuts.util.Indexer;

import org.junit.Test;

public class ExpectedStatisticsTest
{
  /** Given its end points, a path of length t spends t in all, and the transitions it makes leave the states it held */
  @Test public void marginalizedPathsAccountForTheirLengthAndTransitions()
  {
    Indexer<Character> states = new Indexer<Character>();
    states.addToIndex('A', 'C', 'G', 'T');
    ExpectedStatistics<Character> stats = new ExpectedStatistics<Character>(new CTMCExpFam<Character>(states));
    double[][] endpoints = new double[4][4];
    endpoints[0][0] = 2.0;
    endpoints[0][2] = 1.0;
    stats.addMarginalizedPath(endpoints, RateMatrixLoader.k2p(), 0.7);
    assertEquals(3 * 0.7, stats.totalTime(), 1e-9);
    // a path from A to G makes at least one transition out of A and one into G
    double outOfA = 0, intoG = 0, intoA = 0;
    for (int j = 0; j < 4; j++) {
      outOfA += stats.transitionCounts[0][j];
      intoG += stats.transitionCounts[j][2];
      intoA += stats.transitionCounts[j][0];
    }
    assertTrue(outOfA >= 1.0 && intoG >= 1.0);
    // every path starts and ends in A or G: entering A is balanced by leaving it, but for the A-to-G path
    assertEquals(outOfA - 1.0, intoA, 1e-9);
  }
}
