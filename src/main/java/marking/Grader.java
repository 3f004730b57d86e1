/*
 * Contract for compiled grading schemes: comment counts in, per-question scores out.
 */
package marking;

import java.util.List;

import nuts.util.Counter;

public interface Grader  {
  List<EvaluatedQuestion> evaluate(Counter<String> indicators);
}
