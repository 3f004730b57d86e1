/*
 * For each index, multiplies every zeta entry, each raised to its alpha when alphas are given, by
 * the parameter entry. It then overwrites each zeta in place with that product divided by its own
 * term, a leave-one-out product. Zero, infinite and NaN products are detected, warned about once,
 * and handled separately.
 */
package galvavia.measurefacto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nuts.io.IO;

public final class ComputeXis implements PointwiseOperation {

  /**
   * Value used in place of the result when the product overflows
   */
  public static double LARGE_VALUE = 1e50;

  public static <M> void computeXis(PointwiseOperationApplicator<M> applicator,
      List<M> zetas, M parameter, List<Double> alphas) {
    List<M> mainArguments = new ArrayList<M>(zetas.size() + 1);
    mainArguments.addAll(zetas);
    mainArguments.add(parameter);
    applicator.apply(new ComputeXis(alphas), mainArguments, Collections.EMPTY_LIST);
  }

  private final double[] alphas;

  private ComputeXis(List<Double> alpha) {
    if (alpha == null) {
      this.alphas = null;
    } else {
      this.alphas = new double[alpha.size()];
      for (int i = 0; i < alpha.size(); i++) {
        this.alphas[i] = alpha.get(i);
      }
    }
  }

  private double pow(double n, int idx) {
    return this.alphas == null ? n : Math.pow(n, this.alphas[idx]);
  }

  @Override
  public void apply(double[][] values, int index) {
    // The parameter row is last, and null zeta rows count as 1 in the product.
    final int nInputs = values.length;
    final int nZetas = nInputs - 1, paramIndex = nInputs - 1;
    int nZeroes = 0, nInf = 0;
    double product = 1.;

    // product
    for (int i = 0; i < nZetas; i++) {
      double currentValue = values[i] == null ? 1 : this.pow(values[i][index], i);
      product *= currentValue;
      if (Double.isInfinite(currentValue)) {
        nInf++;
      }
      if (currentValue == 0) {
        nZeroes++;
      }
    }
    product *= values[paramIndex][index];

    // A zero product with no zero factor can only come from underflow.
    if (product == 0 && nZeroes == 0) {
      IO.warnOnce("Underflow!");
    }
    if (Double.isInfinite(product) && nInf == 0) {
      IO.warnOnce("Overflow!");
    }

    // A zero factor times an infinite one gives NaN, which is handled just below.
    if (nZeroes > 0 && nInf > 0) {
      IO.warnOnce("PotentialInconsistency(nZeroes=" + nZeroes + ",nInf=" + nInf + ")");
    }
    if (Double.isNaN(product)) {
      IO.warnOnce("InconsistencyDetected(nZeroes=" + nZeroes + ",nInf=" + nInf
          + "). Reverting a coordinate to its initial parameter value");
      // On NaN each zeta entry is reset to the parameter entry at this index.
      for (int i = 0; i < nZetas; i++) {
        if (values[i] != null) {
          values[i][index] = values[paramIndex][index];
        }
      }
    } else {
      for (int i = 0; i < nZetas; i++) {
        if (values[i] != null) {
          // A zero product sets every row to 0, including a row whose own term was the zero.
          if (product == 0) {
            values[i][index] = 0;
          } else if (Double.isInfinite(product)) {
            values[i][index] = LARGE_VALUE;
          } else {
            // For example, zetas 2 and 3 with parameter 5 and no alphas give product 30, so the
            // zetas become 15 and 10.
            values[i][index] = product / this.pow(values[i][index], i);
          }
        }
      }
    }

  }
}
