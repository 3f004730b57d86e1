/*
 * Contract that gives a concentration hyperparameter for each context.
 */
package gep.model;

public interface HyperParamProvider<C> {
  public double getHyperParam(C context);
}
