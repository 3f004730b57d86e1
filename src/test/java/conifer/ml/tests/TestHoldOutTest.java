/*
 * Writes a 5-taxon tree where TestHoldOut reads it, runs one path of two iterations, and deletes
 * the file even if the run fails. It then checks the points.csv rows the run writes.
 */
package conifer.ml.tests;

import static org.junit.Assert.*;

import fig.exec.Execution;

import java.io.File;
import java.util.Map;

import nuts.io.IO;

import org.junit.Test;

import testutil.Capture;

public class TestHoldOutTest
{
  /** One path of two moves from a 5-taxon tree put at the program's hard-coded path */
  @Test public void onePathFromTheTrueTree() throws Exception
  {
    File tree = new File("/Users/someuser/Documents/data/utcs/23S.E.raxml.nwk");
    tree.getParentFile().mkdirs();
    IO.writeToDisk(tree, "((A:0.1,B:0.2):0.05,(C:0.1,(D:0.08,E:0.12):0.04):0.06);");
    try {
      Capture.out(() -> TestHoldOut.main(new String[] {"-nPaths", "1", "-nIterPerPath", "2"}));
    } finally {
      tree.delete();
    }
    int rows = 0;
    for (Map<String, String> row : IO.iCSVMap(new File(Execution.getFile("points.csv")))) {
      double error = Double.parseDouble(row.get("errorMetric"));
      // PRED_PROB rows are probabilities in (0, 1]; every other error type must come out negative.
      assertTrue(row.toString(), row.get("errorMetricType").equals("PRED_PROB") ? error > 0 && error <= 1 : error < 0);
      rows++;
    }
    assertTrue(rows >= 4);
  }
}
