/*
 * Applies an operation at every coordinate, with main arguments first in the rows and additional
 * arguments after them.
 */
package galvavia.measurefacto;

import java.util.List;

public interface PointwiseOperationApplicator<M> {
  void apply(PointwiseOperation op, List<M> mainArguments,
      List<M> additionalArguments);
  
  /**
   * Normalizes the given values, for numerical stability.
   */
  public double normalize(M m);
}
