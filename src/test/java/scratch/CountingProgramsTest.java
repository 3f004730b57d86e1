/*
 * Runs counting and enumeration programs and checks their printed output against values derived by
 * hand: knight-move transition rows, spanning-tree probabilities of a five-cycle, uniform draws on
 * 1..100, and a 2x2 matrix exponential.
 */
package scratch;

import static org.junit.Assert.*;

import org.junit.Test;

import testutil.Capture;

public class CountingProgramsTest
{
  @Test public void enumChessStatesGivesTheKnightMoveTransitions() throws Exception
  {
    // One row per square of the board.
    String[] rows = Capture.out(() -> EnumChessStates.main(new String[0])).trim().split("\n");
    assertEquals(64, rows.length);
    // from a1 (state 0) the knight reaches b3 (state 10) and c2 (state 17)
    String[] corner = rows[0].trim().split(" ");
    // A corner has two knight moves, so each gets probability 1/2.
    assertEquals(0.5, Double.parseDouble(corner[10]), 0.0);
    assertEquals(0.5, Double.parseDouble(corner[17]), 0.0);
    // from d4 (state 27) there are 8 moves
    int moves = 0;
    // Counts the entries equal to 1/8, one for each of the eight moves.
    for (String p : rows[27].trim().split(" ")) if (Double.parseDouble(p) == 0.125) moves++;
    assertEquals(8, moves);
  }

  @Test public void spanGivesEachSpanningTreeOfTheCycleOneFifth() throws Exception
  {
    String out = Capture.out(() -> Span.main(new String[0])).trim();
    // Splitting only where ", " is followed by "(" keeps the commas inside each entry.
    String[] entries = out.replaceAll("[\\[\\]]", "").split(", (?=\\()");
    assertEquals(5, entries.length);
    for (String entry : entries) assertEquals(out, 0.2, Double.parseDouble(entry.split(" : ")[1]), 0.01);
  }

  @Test public void randomFactorizedIntegerIsUniformOnOneToN()
  {
    RandomFactorizedInteger rfi = new RandomFactorizedInteger();
    int n = 200000;
    // Index 0 is unused; a draw outside 0..100 would throw.
    int[] counts = new int[101];
    for (int i = 0; i < n; i++) counts[rfi.next()]++;
    for (int k = 1; k <= 100; k++) assertEquals("" + k, 0.01, counts[k] / (double) n, 0.0015);
  }

  @Test public void testPrintsTheMatrixExponentialFirst() throws Exception
  {
    String out = Capture.out(() -> scratch.Test.main(new String[0]));
    // exp of [[-.1,.5],[.5,-.1]]: (e^.4 + e^-.6)/2 on the diagonal, (e^.4 - e^-.6)/2 off it
    double diag = (Math.exp(.4) + Math.exp(-.6)) / 2, off = (Math.exp(.4) - Math.exp(-.6)) / 2;
    // The matrix starts on the second printed line; bars and runs of spaces collapse to single
    // separators.
    String[] cells = out.split("\n")[1].replaceAll("[| ]+", " ").trim().split(" ");
    assertEquals(diag, Double.parseDouble(cells[0]), 1e-9);
    assertEquals(off, Double.parseDouble(cells[1]), 1e-9);
    assertTrue(out.endsWith("[a]\nasfssdf kjhkj\n"));
  }
}
