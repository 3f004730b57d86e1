/*
 * Checks that OutputManager puts each value in the column of its key, whatever order the keys come
 * in, and that a key first seen later adds a column that is blank in earlier rows.
 */
package gep.util;

import static org.junit.Assert.*;

import fig.exec.Execution;

import java.io.File;

import nuts.io.IO;

import org.junit.Test;

public class OutputManagerTest
{
  /** TestClimbLikelihood writes rows with and without a "standard" key into the same tables */
  @Test public void valuesGoUnderTheirKeysWhenRowsHaveDifferentKeys() throws Exception
  {
    OutputManager out = new OutputManager();
    out.write("mixed", "iteration", 0, "ll", -3.5);
    // These keys come in reverse order, but the values still land under the header set by the
    // first row.
    out.write("mixed", "ll", -2.5, "iteration", 1);
    assertEquals("iteration,ll\n0,-3.5\n1,-2.5\n", IO.f2s(new File(Execution.getFile("mixed.csv"))));
    out.write("mixed", "iteration", 2, "standard", false, "ll", -1.0);
    out.write("mixed", "iteration", 3, "ll", -0.5);
    // The header grows to include standard, rows 0 and 1 get an empty cell for it, and so does row
    // 3, which lacks the key.
    assertEquals("iteration,ll,standard\n0,-3.5,\n1,-2.5,\n2,-1.0,false\n3,-0.5,\n", IO.f2s(new File(Execution.getFile("mixed.csv"))));
    out.close();
  }
}
