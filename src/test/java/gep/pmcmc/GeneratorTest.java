/*
 * Runs Generator.main with no arguments and checks that it prints nothing while raising its static
 * accept counter.
 */
package gep.pmcmc;

import static org.junit.Assert.*;

import org.junit.Test;

import testutil.Capture;

public class GeneratorTest
{
  @Test public void mainGeneratesEventsSilently() throws Exception
  {
    double before = Generator.accept;
    assertEquals("", Capture.out(() -> Generator.main(new String[0])));
    assertTrue(Generator.accept > before);
  }
}
