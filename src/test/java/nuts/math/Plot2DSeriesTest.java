package nuts.math;

import static org.junit.Assert.*;

import fig.basic.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Plot2DSeriesTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test public void namedPointSeriesSomeEmptyAndSeriesWithoutFiniteValuesArePlotted() throws Exception
  {
    Plot2D points = new Plot2D();
    points.addSeries(Arrays.asList(new Pair<Double, Double>(0.5, 0.5), new Pair<Double, Double>(1.0, 2.0)), false, "cluster-0");
    points.addSeries(new ArrayList<Pair<Double, Double>>(), false, "cluster-1");
    File one = new File(tmp.getRoot(), "points.pdf");
    points.savePlot(one);
    assertTrue(one.length() > 0);

    Plot2D infinite = new Plot2D();
    infinite.addTimeSeries(Arrays.asList(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY));
    File two = new File(tmp.getRoot(), "infinite.pdf");
    infinite.savePlot(two);
    assertTrue(two.length() > 0);
  }
}
