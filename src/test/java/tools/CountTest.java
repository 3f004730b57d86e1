/*
 * Feeds six lines to Count on stdin and checks its two tables: each line with its count (a 3, b 2,
 * c 1), then for 0 to 5 how many lines had that count.
 */
package tools;

import static org.junit.Assert.*;

import org.junit.Test;

import testutil.Capture;

public class CountTest
{
  @Test public void countsLinesThenHowManyLinesHaveEachCount() throws Exception
  {
    String out = Capture.out("a\nb\na\nc\na\nb\n", () -> Count.main(new String[0]));
    String[] parts = out.split("\n\n----\n\n\n");
    assertEquals("a\t3.0\nb\t2.0\nc\t1.0\n", parts[0]);
    assertEquals("0\t0.0\n1\t1.0\n2\t1.0\n3\t1.0\n4\t0.0\n5\t0.0\n", parts[1]);
  }
}
