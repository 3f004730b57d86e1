/*
 * Small operations on double arrays, one in place and one copying.
 */
package nuts.math;

public class MtxUtils {

    /**
     * target += factor * addend, entry by entry.
     */
    public static void plusEqual(double[] target, double[] addend, double factor) {
        // Bounds come from target, so addend must be at least as long.
        for (int i = 0; i < target.length; i++) {
            target[i] += factor * addend[i];
        }
    }

    public static double[][] transpose(double[][] m) {
        // Column count is read from row 0, so rows are taken as equal length; a 2 by 3 input gives
        // 3 by 2.
        double[][] result = new double[m.length == 0 ? 0 : m[0].length][m.length];
        for (int i = 0; i < m.length; i++) {
            for (int j = 0; j < m[i].length; j++) {
                result[j][i] = m[i][j];
            }
        }
        return result;
    }
}
