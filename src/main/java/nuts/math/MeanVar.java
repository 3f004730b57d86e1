package nuts.math;

/**
 * Running mean of the points added.
 */
public class MeanVar {
    private double sum = 0;
    private int n = 0;

    public void addPoint(double x) {
        sum += x;
        n++;
    }

    public double getMean() {
        return sum / n;
    }
}
