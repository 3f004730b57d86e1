/*
 * A hand-written Grader: q1a starts at 5 and loses a point per c1 count, with a floor of 0, so c1
 * = 1 gives 4.
 */
package marking;

import java.util.List;

import nuts.util.CollUtils;
import nuts.util.Counter;

public class GraderExample implements Grader {
  @Override public List<EvaluatedQuestion> evaluate(Counter<String> indicators) {
    double c1 = indicators.getCount("c1");
    List<EvaluatedQuestion> result = CollUtils.list();

    double q1a = max(0.0, 5.0 - c1);
    result.add(new EvaluatedQuestion("q1a", "max(0, 5 - c1);", q1a));

    return result;
  }

  private double max(double...numbers) {
    double max = Double.NEGATIVE_INFINITY;
    for(double number: numbers) { if(number > max) { max = number; } }
    return max;
  }

}
