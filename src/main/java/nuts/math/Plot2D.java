/*
 * Collects series of (x, y) points, each flagged as lines or bare points and given a legend name,
 * then savePlot writes them as literals into an R script that draws a pdf and runs it with
 * rCommand. rVector, rString and runR turn Java values into R source and run it, and Plot3D and
 * PlotHistogram reuse them. Plot2DFactories keeps one plot per name, and Plot2DFactory grows named
 * series point by point until saveAllPlots writes every plot.
 */
package nuts.math;

import fig.basic.Option;
import fig.basic.Pair;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nuts.io.IO;

/**
 * Line and point plots, written to a pdf file by R.
 */
public class Plot2D {
    /**
     * Joined with a space to the script path to form the command line.
     */
    @Option(gloss = "Command that runs an R script file")
    public static String rCommand = "Rscript";

    /**
     * Static and shared, so every plot takes its axis labels from this one instance.
     */
    public static final Plot2DOptions defaultPlot2DOptions = new Plot2DOptions();

    /**
     * series, drawLines and names are parallel lists indexed by series; only addSeries appends,
     * and it appends to all three, so their lengths stay equal.
     */
    private final List<List<Pair<Double, Double>>> series = new ArrayList<List<Pair<Double, Double>>>();
    private final List<Boolean> drawLines = new ArrayList<Boolean>();
    private final List<String> names = new ArrayList<String>();

    public void addTimeSeries(List<Double> ys) {
        addTimeSeries(ys, "");
    }

    /**
     * The i-th value is drawn at x = i, points joined by lines.
     */
    public void addTimeSeries(List<Double> ys, String name) {
        List<Pair<Double, Double>> xy = new ArrayList<Pair<Double, Double>>();
        for (int i = 0; i < ys.size(); i++) {
            xy.add(new Pair<Double, Double>((double) i, ys.get(i)));
        }
        addSeries(xy, true, name);
    }

    /**
     * lines: join the points in order of x, else draw the points alone.
     */
    public void addSeries(List<Pair<Double, Double>> xy, boolean lines, String name) {
        // Stores the caller's list itself, so points added to it later still appear at savePlot;
        // Plot2DFactory depends on this.
        series.add(xy);
        drawLines.add(lines);
        names.add(name);
    }

    public void savePlot(File file) {
        List<String> xs = new ArrayList<String>(), ys = new ArrayList<String>(), lines = new ArrayList<String>(),
                quotedNames = new ArrayList<String>();
        for (int i = 0; i < series.size(); i++) {
            List<Double> x = new ArrayList<Double>(), y = new ArrayList<Double>();
            for (Pair<Double, Double> point : series.get(i)) {
                x.add(point.getFirst());
                y.add(point.getSecond());
            }
            xs.add(rVector(x));
            ys.add(rVector(y));
            lines.add(drawLines.get(i) ? "TRUE" : "FALSE");
            quotedNames.add(rString(names.get(i)));
        }
        // In the script, lim takes the finite range over all series and falls back to 0..1 when
        // none is finite; lined series are sorted by x first, and a legend is drawn only if some
        // name is non-empty.
        runR("pdf(" + rString(file.getAbsolutePath()) + ")\n"
                + "xs <- list(" + String.join(",", xs) + ")\n"
                + "ys <- list(" + String.join(",", ys) + ")\n"
                + "lines <- c(" + String.join(",", lines) + ")\n"
                + "names <- c(" + String.join(",", quotedNames) + ")\n"
                + "lim <- function(v) { r <- suppressWarnings(range(unlist(v), finite=TRUE)); if (all(is.finite(r))) r else c(0, 1) }\n"
                + "plot(NULL, xlim=lim(xs), ylim=lim(ys), xlab="
                + rString(defaultPlot2DOptions.xLabel) + ", ylab=" + rString(defaultPlot2DOptions.yLabel) + ")\n"
                + "for (i in seq_along(xs)) {\n"
                + "  o <- order(xs[[i]])\n"
                + "  if (lines[i]) lines(xs[[i]][o], ys[[i]][o], col=i) else points(xs[[i]], ys[[i]], col=i)\n"
                + "}\n"
                + "if (any(nzchar(names))) legend(\"topright\", legend=names, col=seq_along(xs), "
                + "lty=ifelse(lines, 1, 0), pch=ifelse(lines, NA, 1))\n"
                + "invisible(dev.off())\n");
    }

    static String rVector(List<Double> values) {
        if (values.isEmpty()) {
            // An empty c() is NULL in R, not a numeric vector.
            return "numeric(0)";
        }
        StringBuilder result = new StringBuilder("c(");
        for (int i = 0; i < values.size(); i++) {
            double v = values.get(i);
            // Java writes Infinity, which R does not parse as a number, so non-finite values
            // become NA, which lim and the drawing skip.
            result.append(i == 0 ? "" : ",").append(Double.isNaN(v) || Double.isInfinite(v) ? "NA" : Double.toString(v));
        }
        return result.append(")").toString();
    }

    static String rString(String s) {
        // Backslashes are escaped before quotes, or the backslashes added for quotes would be
        // doubled again; input a"b becomes "a\"b".
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Runs the script with rCommand.
     */
    static void runR(String script) {
        File scriptFile;
        try {
            // The script goes to a temporary .R file, which is deleted after the call returns.
            scriptFile = File.createTempFile("plot", ".R");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        IO.writeToDisk(scriptFile, script);
        IO.call(rCommand + " " + scriptFile.getAbsolutePath());
        scriptFile.delete();
    }

    public static class Plot2DOptions {
        @Option(gloss = "Label of the x axis")
        public String xLabel = "x";
        @Option(gloss = "Label of the y axis")
        public String yLabel = "y";
    }

    /**
     * Named plots whose named series are filled point by point.
     */
    public static class Plot2DFactories {
        private final Map<String, Plot2DFactory> factories = new LinkedHashMap<String, Plot2DFactory>();

        public Plot2DFactory getFactory(String plotName) {
            // Creates an empty plot the first time a name is asked for.
            if (!factories.containsKey(plotName)) {
                factories.put(plotName, new Plot2DFactory());
            }
            return factories.get(plotName);
        }

        /**
         * Writes plotName.pdf into dir for each plot.
         */
        public void saveAllPlots(File dir) {
            dir.mkdirs();
            for (Map.Entry<String, Plot2DFactory> entry : factories.entrySet()) {
                // Slashes in the name become underscores so each plot stays a single file in dir,
                // e.g. loss/train gives loss_train.pdf.
                entry.getValue().plot.savePlot(new File(dir, entry.getKey().replaceAll("[/]", "_") + ".pdf"));
            }
        }
    }

    public static class Plot2DFactory {
        private final Plot2D plot = new Plot2D();
        private final Map<String, List<Pair<Double, Double>>> series = new LinkedHashMap<String, List<Pair<Double, Double>>>();

        public void add(String seriesName, double x, double y) {
            // The first point of a new name registers its list with the plot, drawn as lines;
            // later points are appended to that same list.
            if (!series.containsKey(seriesName)) {
                series.put(seriesName, new ArrayList<Pair<Double, Double>>());
                plot.addSeries(series.get(seriesName), true, seriesName);
            }
            series.get(seriesName).add(new Pair<Double, Double>(x, y));
        }
    }
}
