/*
 * Holds a transition matrix as one checked, cloned probability vector per source state. It samples
 * the next state from a row by walking the row's cumulative sum. Two factories build matrices: one
 * with rows drawn uniformly from the simplex, one following a near-deterministic cycle. The static
 * doChecks flag is shared by all instances and decides whether PrVec construction validates its
 * input.
 */
package nuts.math;

import java.util.Arrays;
import java.util.Random;

/**
 * Row-stochastic matrix: row src is the distribution of the destination state.
 */
public class TrMtx {
    /**
     * When set, constructors check that every row is a probability vector.
     */
    public static boolean doChecks = true;

    private final PrVec[] rows;

    public TrMtx(double[][] rows) {
        this.rows = new PrVec[rows.length];
        for (int i = 0; i < rows.length; i++) {
            this.rows[i] = new PrVec(rows[i]);
        }
    }

    public double p(int src, int dest) {
        return rows[src].p(dest);
    }

    public int nSrcStates() {
        return rows.length;
    }

    public int nDestStates() {
        // Reads the width of row 0, so a matrix with no rows throws here.
        return rows[0].nDestStates();
    }

    public int nextState(int src, Random rand) {
        return rows[src].nextState(rand);
    }

    public double[][] arrayCopy() {
        double[][] result = new double[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            // Each row is cloned, so changes to the returned arrays don't reach this matrix.
            result[i] = rows[i].prs.clone();
        }
        return result;
    }

    /**
     * Each row drawn uniformly from the simplex.
     */
    public static TrMtx uniRandTrMtx(Random rand, int nSrc, int nDest) {
        double[][] result = new double[nSrc][];
        for (int i = 0; i < nSrc; i++) {
            result[i] = uniformSimplex(rand, nDest);
        }
        return new TrMtx(result);
    }

    /**
     * State i goes to i+1 (mod n) with probability 1-epsilon and to each other state with
     * probability epsilon/(n-1).
     */
    public static TrMtx cyclicTrMtx(int n, double epsilon) {
        double[][] result = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                // Example with n=3 and epsilon=0.3: row 0 is [0.15, 0.7, 0.15], and each row sums
                // to one.
                result[i][j] = (j == (i + 1) % n) ? 1.0 - epsilon : epsilon / (n - 1);
            }
        }
        return new TrMtx(result);
    }

    private static double[] uniformSimplex(Random rand, int n) {
        double[] result = new double[n];
        double sum = 0;
        for (int i = 0; i < n; i++) {
            // Independent exponential draws, once normalized, give a point uniform on the simplex.
            // Using 1 - nextDouble(), which lies in (0, 1], keeps the log finite.
            result[i] = -Math.log(1.0 - rand.nextDouble());
            sum += result[i];
        }
        for (int i = 0; i < n; i++) {
            result[i] /= sum;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (PrVec row : rows) {
            result.append(row).append("\n");
        }
        return result.toString();
    }

    public static class PrVec {
        private final double[] prs;

        public PrVec(double[] prs) {
            if (doChecks) {
                double sum = 0;
                for (double p : prs) {
                    // Written as !(p >= 0) so that NaN entries are rejected as well as negative
                    // ones.
                    if (!(p >= 0)) {
                        throw new RuntimeException("Not a probability: " + Arrays.toString(prs));
                    }
                    sum += p;
                }
                // Allows a rounding error of up to 1e-6 in the sum.
                if (Math.abs(sum - 1.0) > 1e-6) {
                    throw new RuntimeException("Does not sum to one: " + Arrays.toString(prs));
                }
            }
            // Cloned, so later changes to the caller's array don't reach this vector.
            this.prs = prs.clone();
        }

        public double p(int dest) {
            return prs[dest];
        }

        public int nDestStates() {
            return prs.length;
        }

        public int nextState(Random rand) {
            double u = rand.nextDouble();
            double cumulative = 0;
            for (int i = 0; i < prs.length; i++) {
                cumulative += prs[i];
                // Example with prs [0.2, 0.5, 0.3] and u = 0.6: the cumulative sum goes 0.2 then
                // 0.7, so state 1 is returned.
                if (u < cumulative) {
                    return i;
                }
            }
            // Reached only when rounding leaves the total at or below u; the last state is then
            // returned.
            return prs.length - 1;
        }

        public static PrVec uniRandPrVec(Random rand, int n) {
            return new PrVec(uniformSimplex(rand, n));
        }

        @Override
        public String toString() {
            return Arrays.toString(prs);
        }
    }
}
