/*
 * Replaces each moment entry m in place with m/(1-m)/xi, using the xi vector passed as the
 * additional argument in row 1. Moments at 0 or 1 map to 0 or positive infinity.
 */
package galvavia.measurefacto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nuts.util.MathUtils;

public final class ComputeZeta implements PointwiseOperation {

  public static <M> void computeZeta(PointwiseOperationApplicator<M> applicator, M moment, M xi) {
    List<M> mainArguments = Collections.singletonList(moment);
    List<M> additionalArguments = new ArrayList<M>();
    additionalArguments.add(xi);
    applicator.apply(instance, mainArguments, additionalArguments);
  }

  private ComputeZeta() {
  }

  private static ComputeZeta instance = new ComputeZeta();

  @Override
  public void apply(double[][] values, int index) {
    double moment = values[0][index];
    double xi = values[1][index];
    // A zero or infinite xi is treated as 1, so the division cannot produce infinity or NaN from
    // it.
    if (xi == 0 || Double.isInfinite(xi)) {
      xi = 1;
    }

    // For example, m=0.75 and xi=1.5 give 3/1.5=2.
    double newZetaValue = atBoundaries(moment) ? convertBoundary(moment)
        : moment / (1 - moment) / xi;
          values[0][index] = newZetaValue;
  }

  /**
   * Only reached at a boundary: near 0 gives 0, otherwise the moment is at 1 and gives infinity.
   */
  private double convertBoundary(double moment) {
    if (MathUtils.close(moment, 0)) {
      return 0;
    }
    return Double.POSITIVE_INFINITY;
  }

  private static boolean atBoundaries(double moment) {
    if (_atZero(moment)) {
      return true;
    }
    if (_atZero(1 - moment)) {
      return true;
    }
    return false;
  }

  /**
   * A slightly negative value close to 0 counts as zero, and a clearly negative one throws.
   * Testing 1-m this way also accepts moments slightly above 1.
   */
  private static boolean _atZero(double m) {
    if (m < 0) {
      if (!MathUtils.close(m, 0)) { throw new RuntimeException(); }
      return true;
    }
    return m == 0;
  }
}
