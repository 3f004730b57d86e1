package fun;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOError;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.Capture;

/**
 * Runs RemoteFY with a deck of 2 Aces, 1 King and 3 Queens and seed 7, feeding input lines through
 * Capture. It checks that the same seed and input repeat the output from "Vive" on, and that the
 * first deck shows each card as often as specified. It also checks that a new shuffled deck
 * follows the last card and that running out of input ends in IOError.
 */
public class RemoteFYTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The timeout keeps the test from hanging if main waits for input.
   */
  @Test(timeout = 5000) public void sameSeedDealsTheSameDeckANewDeckFollowsTheLastCardAndEndOfInputStops() throws Exception
  {
    File deck = tmp.newFile("deck.txt");
    Files.write(deck.toPath(), "2*Ace\n1*King\n3*Queen\n".getBytes());
    String[] args = {"-deckSpec", deck.getPath(), "-rand", "7"};
    String out = Capture.out("y6\nn2\nx\n", () -> RemoteFY.main(args));
    String again = Capture.out("y6\nn2\nx\n", () -> RemoteFY.main(args));
    assertEquals(out.substring(out.indexOf("Vive")), again.substring(again.indexOf("Vive")));
    // From "Turn 0" up to the "Turn 1, 0 cards left" banner covers the six cards of the first
    // deck.
    String firstDeck = out.substring(out.indexOf("Turn 0"), out.indexOf("Turn 1, 0 cards left"));
    // A limit of -1 keeps trailing empty pieces, so the piece count minus one is the number of
    // occurrences.
    assertEquals(2, firstDeck.split("Current card: Ace", -1).length - 1);
    assertEquals(1, firstDeck.split("Current card: King", -1).length - 1);
    assertEquals(3, firstDeck.split("Current card: Queen", -1).length - 1);
    assertTrue(out.contains("Adding one extra shuffled deck... \nCurrent card: ????\nCurrent card: ????\nTurn 2, 4 cards left"));
    // Only "y1" is supplied; once it is used up, main must throw IOError.
    try {
      Capture.out("y1\n", () -> RemoteFY.main(args));
      fail();
    } catch (IOError e) { }
  }
}
