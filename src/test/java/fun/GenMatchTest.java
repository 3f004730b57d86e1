/*
 * Parses GenMatch.main's letters and checks five things: there are five givers, each gives once,
 * each receives once, no one draws themselves, and the pairs Tom/Mary-Ann and Nora/Dan never draw
 * each other.
 */
package fun;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import testutil.Capture;

public class GenMatchTest
{
  @Test public void everyoneGivesOnceAndNeverToSelfOrPartner() throws Exception
  {
    String out = Capture.out(() -> GenMatch.main(new String[0]));
    Matcher m = Pattern.compile("Hi (.*),\nI have the pleasure to let you know that you will be (.*)'s santa").matcher(out);
    Map<String, String> gives = new HashMap<>();
    while (m.find()) assertNull(gives.put(m.group(1), m.group(2)));
    assertEquals(5, gives.size());
    // Five distinct givers whose receivers form the same set means the receivers are a permutation
    // of the givers.
    assertEquals(gives.keySet(), new java.util.HashSet<>(gives.values()));
    for (Map.Entry<String, String> e : gives.entrySet()) {
      assertNotEquals(e.getKey(), e.getValue());
      assertNotEquals(e.getKey() + e.getValue(), "TomMary-Ann");
      assertNotEquals(e.getKey() + e.getValue(), "Mary-AnnTom");
      assertNotEquals(e.getKey() + e.getValue(), "NoraDan");
      assertNotEquals(e.getKey() + e.getValue(), "DanNora");
    }
  }
}
