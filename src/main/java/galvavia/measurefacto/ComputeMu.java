/*
 * Replaces each entry p of one vector in place with 1/(1+1/p), which equals p/(1+p). The
 * applicator gets no additional arguments.
 */
package galvavia.measurefacto;

import java.util.Collections;
import java.util.List;

public final class ComputeMu implements PointwiseOperation {

  public static <M> void computeMu(PointwiseOperationApplicator<M> applicator, M product) {
    List<M> arguments = Collections.singletonList(product);
    applicator.apply(instance, arguments, Collections.EMPTY_LIST);
  }

  private static final ComputeMu instance = new ComputeMu();

  private ComputeMu() {
  }

  @Override
  public void apply(double[][] values, int index) {
    // product
    double product = values[0][index];
    // For example, p=3 gives 0.75 and p=0 gives 0. p=-0.5 gives -1 and fails the range check
    // below.
    double result = 1. / (1. + 1. / product);
    // also rejects NaN
    if (!(result >= 0 && result <= 1)) {
      throw new RuntimeException("badNumber=" + result + ",rootCause=" + product);
    }
    values[0][index] = result;
  }
}
