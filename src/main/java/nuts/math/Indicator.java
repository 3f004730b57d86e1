package nuts.math;

/**
 * The function that is 1 at one value and 0 elsewhere.
 */
public class Indicator<T> {
    private final T value;

    public Indicator(T value) {
        this.value = value;
    }

    public double valueAt(T x) {
        return value.equals(x) ? 1.0 : 0.0;
    }
}
