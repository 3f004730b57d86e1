/*
 * Contract that maps a context to its coarser backoff context, or null.
 */
package gep.model;

public interface ContextHierarchy<C> {
  public C backoff(C context);
}
