/*
 * Nucleotide rate matrices over the states A, C, G, U (in that order), with equal base
 * frequencies: transitions are A<->G and C<->U, every other change is a transversion.
 */
package ma;

public class RateMatrixLoader {

  /** Kimura two-parameter matrix with transition/transversion ratio 2, scaled to one expected change per unit time. */
  public static double[][] k2p() {
    return hky85(0.5, 0.25);
  }

  public static double[][] hky85(double transitionRate, double transversionRate) {
    double[][] result = new double[4][4];
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 4; j++)
        if (i != j) {
          result[i][j] = (i % 2 == j % 2) ? transitionRate : transversionRate;
          result[i][i] -= result[i][j];
        }
    }
    return result;
  }
}
