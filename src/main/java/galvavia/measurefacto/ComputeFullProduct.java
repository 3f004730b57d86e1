/*
 * Writes into the last row of values, at one index, the product of the other rows' entries, or
 * their sum when useSum is set. Each entry can first be raised to correction times its own alpha.
 * The static helper supplies the output as the only additional argument, so it ends up as that
 * last row.
 */
package galvavia.measurefacto;

import java.util.Collections;
import java.util.List;

public class ComputeFullProduct implements PointwiseOperation {
  private final double[] alphas;
  private final double correction;
  private final boolean useSum;

  public static <M> void computeFullProduct(PointwiseOperationApplicator<M> applicator,
      List<M> queryStats, M output, List<Double> alphas, double correction, boolean useSum) {
    applicator.apply(new ComputeFullProduct(alphas, correction, useSum),
        queryStats, Collections.singletonList(output));
  }

  private ComputeFullProduct(List<Double> alpha, double correction, boolean useSum) {
    this.useSum = useSum;
    // Correction only acts through the alphas, so a correction other than 1 without alphas is
    // rejected.
    if (correction != 1 && alpha == null) { throw new RuntimeException(); }
    this.correction = correction;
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
    return this.alphas == null ? n : Math.pow(n, correction * this.alphas[idx]);
  }

  @Override
  public void apply(double[][] values, int index) {
    // The result starts at the additive or multiplicative identity and null rows are skipped, so
    // all-null inputs give 0 or 1.
    double product = this.useSum ? 0. : 1.;
    final int nFactors = values.length - 1;
    final int outputIdx = values.length - 1;
    for (int i = 0; i < nFactors; i++) {
      if (values[i] != null) {
        // For example, alpha 0.5, correction 2 and value 3 give 3 to the power 1, which is 3.
        double current = this.pow(values[i][index], i);
        if (useSum) {
          product += current;
        } else {
          product *= current;
        }
      }
    }
    if (values[outputIdx] == null) { throw new RuntimeException(); }
    values[outputIdx][index] = product;
  }

}
