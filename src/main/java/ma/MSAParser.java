/*
 * Reads a multiple alignment in MSF format (as MultiAlignment.saveToMSF writes it).
 */
package ma;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

public class MSAParser {
  /** The blocks after the "//" line: "name residues..." lines, '.', '-' and '~' marking gaps. */
  public static MSAPoset parseMSA(File file) {
    List<String> lines;
    try {
      lines = Files.readAllLines(file.toPath());
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    int start = 0;
    while (start < lines.size() && !lines.get(start).trim().startsWith("//"))
      start++;
    return MultiAlignment.parseBlocks(lines.subList(Math.min(start + 1, lines.size()), lines.size()), "").toPoset();
  }
}
