/*
 * Delegates to SplitContext, giving the chain full pair, then symbol-only, then TOP, then null.
 */
package gep.model;

public class SplitHierarchy implements ContextHierarchy<SplitContext> {

  @Override
  public SplitContext backoff(SplitContext context) {
    return context.backoff();
  }

}
