package nuts.maxent;

import java.util.LinkedList;

/**
 * Limited-memory BFGS with a backtracking line search. Stops when an iteration improves the value
 * by less than tolerance relative to its size, when the line search finds no decrease, or after
 * MAX_ITERATIONS iterations.
 */
public class LBFGSMinimizer implements GradientMinimizer {
	private static final int MEMORY = 10;

	private static final int MAX_ITERATIONS = 1000;
	private final GradientLineSearcher lineSearcher = new BacktrackingLineSearcher();

	@Override
	public double[] minimize(DifferentiableFunction f, double[] startPoint, double tolerance) {
		double[] x = startPoint.clone();
		double value = f.valueAt(x);
		double[] gradient = f.derivativeAt(x);
		LinkedList<double[]> ss = new LinkedList<double[]>(), ys = new LinkedList<double[]>();
		for (int iter = 0; iter < MAX_ITERATIONS; iter++) {
			double[] direction = direction(gradient, ss, ys);
			if (dot(direction, gradient) >= 0) {
				ss.clear();
				ys.clear();
				direction = direction(gradient, ss, ys);
			}
			double[] next = lineSearcher.minimize(f, x, direction);
			if (next == x) {
				return x;
			}
			double nextValue = f.valueAt(next);
			double[] nextGradient = f.derivativeAt(next);
			double[] s = new double[x.length], y = new double[x.length];
			for (int i = 0; i < x.length; i++) {
				s[i] = next[i] - x[i];
				y[i] = nextGradient[i] - gradient[i];
			}
			if (dot(s, y) > 0) {
				ss.addFirst(s);
				ys.addFirst(y);
				if (ss.size() > MEMORY) {
					ss.removeLast();
					ys.removeLast();
				}
			}
			boolean converged = Math.abs(value - nextValue)
					<= tolerance * (Math.abs(value) + Math.abs(nextValue) + 1e-10) / 2.0;
			x = next;
			value = nextValue;
			gradient = nextGradient;
			if (converged) {
				break;
			}
		}
		return x;
	}

	/**
	 * Minus the inverse Hessian estimate times the gradient (two-loop recursion, newest pair first);
	 * with no pairs, the gradient scaled to unit length.
	 */
	private static double[] direction(double[] gradient, LinkedList<double[]> ss, LinkedList<double[]> ys) {
		double[] q = gradient.clone();
		if (ss.isEmpty()) {
			double norm = Math.sqrt(dot(q, q));
			scale(q, norm > 0 ? -1.0 / norm : 0);
			return q;
		}
		int m = ss.size();
		double[] alphas = new double[m];
		for (int k = 0; k < m; k++) {
			alphas[k] = dot(ss.get(k), q) / dot(ys.get(k), ss.get(k));
			axpy(q, -alphas[k], ys.get(k));
		}
		scale(q, dot(ss.getFirst(), ys.getFirst()) / dot(ys.getFirst(), ys.getFirst()));
		for (int k = m - 1; k >= 0; k--) {
			double beta = dot(ys.get(k), q) / dot(ys.get(k), ss.get(k));
			axpy(q, alphas[k] - beta, ss.get(k));
		}
		scale(q, -1.0);
		return q;
	}

	private static double dot(double[] a, double[] b) {
		double result = 0;
		for (int i = 0; i < a.length; i++) {
			result += a[i] * b[i];
		}
		return result;
	}

	private static void axpy(double[] target, double a, double[] x) {
		for (int i = 0; i < target.length; i++) {
			target[i] += a * x[i];
		}
	}

	private static void scale(double[] target, double a) {
		for (int i = 0; i < target.length; i++) {
			target[i] *= a;
		}
	}

	/**
	 * Halves the step from 1 until the value decreases enough (Armijo); returns the start point
	 * itself when no step does.
	 */
	private static class BacktrackingLineSearcher implements GradientLineSearcher {
		@Override
		public double[] minimize(DifferentiableFunction f, double[] startPoint, double[] direction) {
			double startValue = f.valueAt(startPoint);
			double slope = dot(f.derivativeAt(startPoint), direction);
			double[] point = new double[startPoint.length];
			for (double step = 1.0; step > 1e-20; step /= 2) {
				for (int i = 0; i < point.length; i++) {
					point[i] = startPoint[i] + step * direction[i];
				}
				if (f.valueAt(point) <= startValue + 1e-4 * step * slope) {
					return point;
				}
			}
			return startPoint;
		}
	}
}
