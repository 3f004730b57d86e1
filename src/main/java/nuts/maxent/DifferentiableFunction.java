/*
 * Extends Function with the gradient at a point, which gradient-based minimizers need.
 */
package nuts.maxent;

/**
 * Function that can be minimized by gradient
 * descent, and thus can compute function value,
 * as well as the derivative at any point in its param space.
 *
 */
public interface DifferentiableFunction extends Function {
	public double[] derivativeAt(double[] x);
}
