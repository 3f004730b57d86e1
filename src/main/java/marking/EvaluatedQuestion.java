/*
 * Immutable record of a question id, its formula and its value, written out as a CSV row with the
 * semicolons removed from the formula.
 */
package marking;

import nuts.io.CSV;

public class EvaluatedQuestion {
  public final String questionIdentification, formula;
  public final double value;
  
  public EvaluatedQuestion(String questionIdentification, String formula, double value) {
    this.questionIdentification = questionIdentification;
    this.formula = formula;
    this.value = value;
  }

  public String toString() {
    return CSV.body(questionIdentification, formula.replaceAll("[;]", ""), value);
  }

}
