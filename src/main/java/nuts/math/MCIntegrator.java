package nuts.math;

import java.util.ArrayList;
import java.util.List;

/**
 * Self-normalized Monte Carlo estimates of expectations under a weighted sampler.
 */
public class MCIntegrator<T> {
    private final Sampler<T> sampler;
    private int iterations = 1000;

    public MCIntegrator(Sampler<T> sampler) {
        this.sampler = sampler;
    }

    public void setIterations(int iterations) {
        this.iterations = iterations;
    }

    /**
     * Entry i estimates the expectation of fcts.get(i): sum of f(x)w over sum of w.
     */
    public List<Double> integrate(List<Indicator<T>> fcts) {
        double[] sums = new double[fcts.size()];
        double totalWeight = 0;
        for (int iter = 0; iter < iterations; iter++) {
            T x = sampler.sample();
            double w = sampler.previousSampleWeigth();
            totalWeight += w;
            for (int i = 0; i < sums.length; i++) {
                sums[i] += w * fcts.get(i).valueAt(x);
            }
        }
        List<Double> result = new ArrayList<Double>();
        for (double sum : sums) {
            result.add(sum / totalWeight);
        }
        return result;
    }
}
