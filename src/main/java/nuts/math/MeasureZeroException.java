package nuts.math;

/**
 * Thrown when a quantity that must be positive (a normalization, a probability) is zero.
 */
public class MeasureZeroException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public MeasureZeroException(String message) {
        super(message);
    }
}
