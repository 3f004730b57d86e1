package nuts.math;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Histogram of the points added, written to a pdf file by R.
 */
public class PlotHistogram {
    public final List<Double> points = new ArrayList<Double>();

    public void addPoint(double x) {
        points.add(x);
    }

    public void addPoints(List<Double> xs) {
        points.addAll(xs);
    }

    public void savePlot(File file) {
        Plot2D.runR("pdf(" + Plot2D.rString(file.getAbsolutePath()) + ")\n"
                + "hist(" + Plot2D.rVector(points) + ", main=\"\", xlab=\"value\")\n"
                + "invisible(dev.off())\n");
    }
}
