/*
 * Sound-change statistics, one per line: the parent and child languages, the sound before and
 * after the change, its functional load and its expected number of occurrences, separated by
 * tabs.
 */
package sage;

import java.io.Serializable;

public class ReadFreq {

  public static class Line implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String leftLang, rightLang;
    public final char left, right;
    public final double fLoad, changeAbs;
    public final String stringRep;

    public Line(String line) {
      String[] fields = line.split("\t");
      if (fields.length != 6 || fields[2].length() != 1 || fields[3].length() != 1)
        throw new RuntimeException("Bad sound change line: " + line);
      leftLang = fields[0];
      rightLang = fields[1];
      left = fields[2].charAt(0);
      right = fields[3].charAt(0);
      fLoad = Double.parseDouble(fields[4]);
      changeAbs = Double.parseDouble(fields[5]);
      stringRep = line;
    }

    public String summary() {
      return left + " > " + right + " (" + leftLang + " > " + rightLang + "), functional load: "
          + fLoad + ", expected occurrences: " + changeAbs;
    }
  }
}
