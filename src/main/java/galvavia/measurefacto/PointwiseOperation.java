/*
 * Updates entry index across the rows of values, in place; rows may be null.
 */
package galvavia.measurefacto;

public interface PointwiseOperation {
  void apply(double[][] values, int index);
}
