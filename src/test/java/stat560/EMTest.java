package stat560;

import static org.junit.Assert.*;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fig.exec.Execution;
import nuts.io.IO;
import nuts.math.Plot2D;

import org.junit.Test;

import testutil.Capture;

public class EMTest
{
  @Test public void logLikelihoodOfOnePointAfterTheMeansMoveOntoIt() throws Exception
  {
    // One point gives a flat plot box that R cannot draw, so the plot scripts only go through a
    // check that every number in them is finite.
    String rCommand = Plot2D.rCommand;
    Plot2D.rCommand = "awk /[(,]NA[,)]/{exit(1)}";
    String out;
    try
    {
      out = Capture.out(() -> EM.main(new String[] {"-xs", "0", "3", "-ys", "0", "3", "-pis", ".5", ".5", "-datasetSize", "1", "-nEMIters", "2"}));
    }
    finally { Plot2D.rCommand = rCommand; }
    // after one M-step both means sit on the point, the weights are unequal, and the log-likelihood
    // is log N(0; 0, I) = -log(2 pi)
    Matcher m = Pattern.compile("paramAfterEM-0 = ([0-9.E-]+) \\* .* ([0-9.E-]+) \\* ").matcher(out);
    assertTrue(out, m.find());
    assertNotEquals(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), 1e-3);
    String[] ll = IO.f2s(new File(Execution.getFile("ll.csv"))).split("\n");
    assertEquals("nClusters,train,test", ll[0]);
    String[] row = ll[1].split(",");
    assertEquals(-Math.log(2 * Math.PI), Double.parseDouble(row[1]), 1e-9);
  }
}
