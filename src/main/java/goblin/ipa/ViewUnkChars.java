/*
 * Counts how often characters in the second and fourth comma-separated fields of each line of the
 * file named by the first argument are absent from the parsed IPA feature table, then prints each
 * character with its count.
 */
package goblin.ipa;

import java.io.File;
import java.io.FileNotFoundException;

import nuts.io.IO;
import nuts.util.Counter;

public class ViewUnkChars {
  public static void main(String [] args) throws ParseException,
  FileNotFoundException {
    File file = new File("encodings/IPAFeatures");
    IpaParser parser = new IpaParser(file);
    parser.parse();

    Counter<Character> unk = new Counter<Character>();
    for (String line : IO.i(args[0])) {
      // Lines with fewer than four fields are skipped, since field index 3 would not exist.
      if (line.split(",").length >= 4) {
        for (char c : line.split(",")[1].toCharArray()) {
          if (!parser.db.characters().contains(c))
            unk.incrementCount(c, 1.0);
        }
        for (char c : line.split(",")[3].toCharArray()) {
          if (!parser.db.characters().contains(c))
            unk.incrementCount(c, 1.0);
        }
      }
    }
    for(char c : unk) {
      IO.so("" + c + "\t" + unk.getCount(c));
    }
  }
}
