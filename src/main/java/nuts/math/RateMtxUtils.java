package nuts.math;

import Jama.Matrix;

/**
 * Continuous-time Markov chains given by a rate matrix (rows sum to zero).
 */
public class RateMtxUtils {

    /**
     * exp(rateMtx * t), by scaling and squaring of a Taylor series.
     */
    public static double[][] marginalTransitionMtx(double[][] rateMtx, double t) {
        Matrix a = new Matrix(rateMtx).times(t);
        int squarings = 0;
        double norm = a.normInf();
        while (norm > 0.5) {
            norm /= 2;
            squarings++;
        }
        a = a.times(Math.pow(2, -squarings));
        int n = rateMtx.length;
        Matrix result = Matrix.identity(n, n);
        Matrix term = Matrix.identity(n, n);
        for (int k = 1; k <= 20; k++) {
            term = term.times(a).times(1.0 / k);
            result.plusEquals(term);
        }
        for (int i = 0; i < squarings; i++) {
            result = result.times(result);
        }
        return result.getArray();
    }

    /**
     * The distribution pi with pi * rateMtx = 0.
     */
    public static double[] getStationaryDistribution(double[][] rateMtx) {
        int n = rateMtx.length;
        Matrix system = new Matrix(rateMtx).transpose();
        Matrix rhs = new Matrix(n, 1);
        for (int j = 0; j < n; j++) {
            system.set(n - 1, j, 1.0);
        }
        rhs.set(n - 1, 0, 1.0);
        return system.solve(rhs).getColumnPackedCopy();
    }
}
