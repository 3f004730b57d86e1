package conifer.ml.extractors;

import nuts.util.Counter;

/**
 * One indicator feature per input: the input itself (a state, or a pair of states).
 */
public class IdentityExtractor<T> {
  public Counter<Object> extract(Object input) {
    Counter<Object> result = new Counter<Object>();
    result.incrementCount(input, 1.0);
    return result;
  }
}
