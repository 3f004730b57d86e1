/*
 * Writes each plot type of the math package to disk and checks that each file starts with the
 * "%PDF" signature. The plots are a histogram, named 2D plots made through factories, a 2D plot
 * with time series and point series, and a 3D surface of a function.
 */
package nuts.math;

import static org.junit.Assert.*;

import fig.basic.Pair;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import nuts.maxent.Function;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlotsTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private static void assertPdf(File f) throws Exception
  {
    assertTrue(f.exists());
    // ISO-8859-1 maps each byte to exactly one char, so the first four chars are the first four
    // bytes.
    assertEquals("%PDF", new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").substring(0, 4));
  }

  @Test public void plotsAreWrittenAsPdf() throws Exception
  {
    PlotHistogram h = new PlotHistogram();
    // The NaN here and the infinity in the time series below check that non-finite values do not
    // stop a file from being written.
    h.addPoints(Arrays.asList(1.0, 2.0, 2.5, Double.NaN));
    h.points.add(3.0);
    File hist = new File(tmp.getRoot(), "h.pdf");
    h.savePlot(hist);
    assertPdf(hist);

    Plot2D.Plot2DFactories factories = new Plot2D.Plot2DFactories();
    // The factory name, quote included, becomes the name of the file that saveAllPlots writes, as
    // the assertion below checks.
    factories.getFactory("plot\"a").add("s", 2, 1);
    factories.getFactory("plot\"a").add("s", 1, 3);
    File dir = new File(tmp.getRoot(), "plots");
    factories.saveAllPlots(dir);
    assertPdf(new File(dir, "plot\"a.pdf"));

    Plot2D p = new Plot2D();
    p.addTimeSeries(Arrays.asList(1.0, Double.POSITIVE_INFINITY, 2.0));
    p.addSeries(Arrays.asList(new Pair<Double, Double>(0.5, 0.5)), false, "pts");
    File two = new File(tmp.getRoot(), "p.pdf");
    p.savePlot(two);
    assertPdf(two);

    Plot3D surface = new Plot3D(new Function() {
      public int dimension() { return 2; }
      // log(x0 * x1) is negative infinity where either coordinate is zero, so the surface includes
      // non-finite values.
      public double valueAt(double[] x) { return Math.log(x[0] * x[1]); }
    });
    surface.setMax_x(2);
    File three = new File(tmp.getRoot(), "s.pdf");
    surface.savePlot(three);
    assertPdf(three);
  }
}
