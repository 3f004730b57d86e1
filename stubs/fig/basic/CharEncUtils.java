// Replacement for outside code (fig library): the character encoding used by IOUtils for text files.
package fig.basic;

public class CharEncUtils {
  private static String charEncoding = "UTF-8";

  public static String getCharEncoding() { return charEncoding; }
  public static void setCharEncoding(String enc) { charEncoding = enc; }
}
