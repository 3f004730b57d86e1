/*
 * An exponential family that also exposes extra statistics, read right after moments.
 */
package galvavia.measurefacto;

public interface ExtendedExponentialFamily<M> extends ExponentialFamily<M> {
  M getExtendedStatistics();
}
