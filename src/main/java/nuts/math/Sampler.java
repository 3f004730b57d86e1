package nuts.math;

/**
 * Draws weighted samples: previousSampleWeigth is the weight of the last sample drawn.
 */
public interface Sampler<T> {
    public T sample();

    public double previousSampleWeigth();
}
