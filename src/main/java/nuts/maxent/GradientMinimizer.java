/*
 * Declares a minimizer that starts at a point and returns minimizing parameters to within a given
 * tolerance.
 */
package nuts.maxent;

/**
 * One strategy for gradient-based learning:
 * find a single minimizing point, gradient structure
 * may be used in a homeogeneous interpolation/extrapolation phase.
 *
 */
public interface GradientMinimizer {
	public double[] minimize(DifferentiableFunction f, double[] startPoint, double tolerance);
}
