/*
 * Declares a search that starts at a point, moves along a given direction, and returns the point
 * it finds for a differentiable function.
 */
package nuts.maxent;

/**
 * One strategy for gradient-based learning:
 * find a single minimizing point, gradient structure
 * may be used in a homeogeneous interpolation/extrapolation phase.
 * Aka 1st order optimization
 *
 */
public interface GradientLineSearcher {
	public double[] minimize(DifferentiableFunction f, double[] startPoint, double direction[]);
}
