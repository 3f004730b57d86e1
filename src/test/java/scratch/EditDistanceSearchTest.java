/*
 * Checks that EditDistanceSearch's climb strictly lowers the distance to the references and leaves
 * a string that equals its only reference unchanged.
 */
package scratch;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class EditDistanceSearchTest
{
  @Test public void climbingStepsToANeighbourCloserToTheReferences()
  {
    List<String> refs = Arrays.asList("abcd", "abce");
    // abd is one insertion from abcd and two edits from abce, so the distances sum to 3.
    assertEquals(3.0, EditDistanceSearch.dist("abd", refs), 0.0);
    String next = EditDistanceSearch.climb("abd", refs);
    assertTrue(EditDistanceSearch.dist(next, refs) < 3.0);
    assertEquals("abcd", EditDistanceSearch.climb("abcd", Arrays.asList("abcd")));
  }
}
