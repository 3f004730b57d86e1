package fun;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOError;

import nuts.io.IO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.Capture;

public class RemoteFYTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test(timeout = 5000) public void dealsTheAskedCardsAndStopsAtEndOfInput() throws Exception
  {
    File deck = tmp.newFile("deck.txt");
    IO.writeToDisk(deck, "2*red\n3*blue\n");
    String[] args = {"-deckSpec", deck.getPath()};
    String out = Capture.out("y2\nn1\nx\n", () -> RemoteFY.main(args));
    assertEquals(2, out.split("Current card: (red|blue)\n", -1).length - 1);
    assertTrue(out.contains("Current card: ????\nTurn 2, 2 cards left"));
    try {
      Capture.out("y1\n", () -> RemoteFY.main(args));
      fail();
    } catch (IOError e) { }
  }
}
