/*
 * Runs TestRegEx.main with no arguments and requires its captured standard output to end with a
 * line reading true.
 */
package wiktionary;

import static org.junit.Assert.*;

import org.junit.Test;

import testutil.Capture;

public class TestRegExTest
{
  @Test public void logsThatTheIpaLineMatches() throws Exception
  {
    String out = Capture.out(() -> TestRegEx.main(new String[0]));
    assertTrue(out, out.endsWith("\ntrue\n"));
  }
}
