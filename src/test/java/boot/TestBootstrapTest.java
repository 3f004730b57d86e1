/*
 * Checks that TestBootstrap draws its covariates and errors from the -rand1 seed alone: machines 0
 * and 1 given seed 5 must agree, while seed 6 must give other covariates.
 */
package boot;

import static org.junit.Assert.*;

import nuts.io.IO;

import org.junit.Test;

public class TestBootstrapTest
{
  private static TestBootstrap run(String machineId, String seed)
  {
    TestBootstrap job = new TestBootstrap();
    IO.run(new String[] {"-machineId", machineId, "-numMachines", "2", "-n", "4", "-d", "3", "-rand1", seed}, job);
    return job;
  }

  @Test public void machinesWithTheSameSeedDrawTheSameCovariatesAndErrors()
  {
    TestBootstrap m0 = run("0", "5"), m1 = run("1", "5"), other = run("0", "6");
    assertEquals(4, m0.X.size());
    // Each of the n = 4 covariate vectors has d = 3 dimensions, as passed on the command line.
    assertEquals(3, m0.X.get(0).getDimension());
    assertEquals(4, m0.errors.size());
    assertEquals(m0.X, m1.X);
    assertEquals(m0.errors, m1.errors);
    assertNotEquals(m0.X, other.X);
  }
}
