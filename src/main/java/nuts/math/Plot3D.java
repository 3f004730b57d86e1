/*
 * Samples a Function of two variables on an evenly spaced 40 by 40 grid over the set rectangle and
 * draws the values as a perspective surface, using Plot2D's R helpers.
 */
package nuts.math;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nuts.maxent.Function;

/**
 * Surface of a function of two variables over a rectangle, written to a pdf file by R.
 */
public class Plot3D {
    private static final int GRID_SIZE = 40;

    private final Function f;
    /**
     * Bounds default to the unit square; savePlot reads whatever the setters last set.
     */
    private double min_x = 0, max_x = 1, min_y = 0, max_y = 1;

    public Plot3D(Function f) {
        this.f = f;
    }

    public void setMin_x(double min_x) {
        this.min_x = min_x;
    }

    public void setMax_x(double max_x) {
        this.max_x = max_x;
    }

    public void setMin_y(double min_y) {
        this.min_y = min_y;
    }

    public void setMax_y(double max_y) {
        this.max_y = max_y;
    }

    public void savePlot(File file) {
        List<Double> xs = new ArrayList<Double>(), ys = new ArrayList<Double>(), zs = new ArrayList<Double>();
        for (int i = 0; i < GRID_SIZE; i++) {
            // Both ends are included: i = 0 gives min_x and i = 39 gives max_x, so the unit square
            // is stepped by 1/39.
            xs.add(min_x + (max_x - min_x) * i / (GRID_SIZE - 1));
            ys.add(min_y + (max_y - min_y) * i / (GRID_SIZE - 1));
        }
        // column-major, as R's matrix reads it: z[i, j] = f(x_i, y_j)
        for (double y : ys) {
            for (double x : xs) {
                zs.add(f.valueAt(new double[]{x, y}));
            }
        }
        // zlim uses finite values only, so f values that rVector turned into NA do not break the
        // axis range.
        Plot2D.runR("pdf(" + Plot2D.rString(file.getAbsolutePath()) + ")\n"
                + "z <- matrix(" + Plot2D.rVector(zs) + ", nrow=" + GRID_SIZE + ")\n"
                + "persp(" + Plot2D.rVector(xs) + ", " + Plot2D.rVector(ys)
                + ", z, zlim=range(z, finite=TRUE), theta=30, phi=30, ticktype=\"detailed\", xlab=\"x\", ylab=\"y\", zlab=\"f\")\n"
                + "invisible(dev.off())\n");
    }
}
