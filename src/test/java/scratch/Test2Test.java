/*
 * Checks that Test2 prints an execution directory path ending in ".exec", then "Success?", and
 * nothing else.
 */
package scratch;

import static org.junit.Assert.*;

import org.junit.Test;

import testutil.Capture;

public class Test2Test
{
  @Test public void runsInAnExecutionDirectory() throws Exception
  {
    String out = Capture.out(() -> Test2.main(new String[0]));
    assertTrue(out, out.matches("Execution directory: \\S+\\.exec\nSuccess\\?\n"));
  }
}
