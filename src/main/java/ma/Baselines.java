/*
 * The outside aligners YAM compares with: the command of Handel's tkfalign (found on the PATH)
 * and the conversion of the Stockholm alignment it prints to ALN.
 */
package ma;

public class Baselines {
  public static String tkfalign = "tkfalign";

  /** The "name row" lines of the Stockholm block(s) of the text, under a CLUSTAL header. */
  public static String stock2ALN(String stockholm) {
    StringBuilder result = new StringBuilder("CLUSTAL W\n\n");
    boolean inBlock = false;
    for (String line : stockholm.split("\\r?\\n")) {
      if (line.startsWith("# STOCKHOLM")) inBlock = true;
      else if (line.startsWith("//")) inBlock = false;
      else if (inBlock && !line.startsWith("#") && !line.trim().isEmpty()) result.append(line.trim() + "\n");
    }
    return result.toString();
  }
}
