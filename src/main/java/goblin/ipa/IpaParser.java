/*
 * Reads an IPA feature table: one line per symbol, the symbol (a single character) followed by
 * its feature words, all separated by white space.
 */
package goblin.ipa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IpaParser {
  public final Database db = new Database();
  /**
   * Opened by the constructor and closed by parse, so each parser reads its file once.
   */
  private final BufferedReader in;

  public IpaParser(File file) throws FileNotFoundException {
    in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
  }

  public void parse() throws ParseException {
    int lineNumber = 0;
    try {
      String line;
      while ((line = in.readLine()) != null) {
        lineNumber++;
        // Trimming first keeps leading blanks from making an empty field: "  a voiced stop" gives
        // [a, voiced, stop], while a blank line gives one empty field and fails below.
        String[] fields = line.trim().split("\\s+");
        if (fields.length < 2)
          throw new ParseException("Line " + lineNumber + ": a symbol and its features expected");
        // A symbol must be one UTF-16 char, so a character outside the Basic Multilingual Plane is
        // rejected.
        if (fields[0].length() != 1)
          throw new ParseException("Line " + lineNumber + ": not a single character: " + fields[0]);
        char symbol = fields[0].charAt(0);
        if (db.features.containsKey(symbol))
          throw new ParseException("Line " + lineNumber + ": symbol listed twice: " + symbol);
        // Entries go in file order; lines read before a failing one stay in db.
        db.features.put(symbol, new ArrayList<String>(Arrays.asList(fields).subList(1, fields.length)));
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      // Runs after success, a ParseException or a wrapped IOException alike.
      try {
        in.close();
      } catch (IOException e) {
        // the parse outcome already stands; nothing more to report here
      }
    }
  }

  public static class Database {
    private final Map<Character, List<String>> features = new LinkedHashMap<Character, List<String>>();

    /**
     * A view of the symbols in file order.
     */
    public Collection<Character> characters() {
      return features.keySet();
    }
  }
}
