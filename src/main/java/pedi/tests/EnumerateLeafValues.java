/*
 * Expands the template pedigree file named by args[0] into nine files, args[0].0.ped through
 * args[0].8.ped. Each file substitutes one pair from "1 1", "1 2" and "2 2" for every XXX and YYY.
 * The XXX value varies slowest, so file 1 has XXX="1 1" and YYY="1 2".
 */
package pedi.tests;

import fig.basic.IOUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import nuts.io.IO;

public class EnumerateLeafValues {
  public static void main(String[] args) {
    List<String> lines = new ArrayList<String>();
    for (String line : IO.i(args[0]))
      lines.add(line);
    String[] set = { "1 1", "1 2", "2 2" };
    int index = 0;
    for (String s1 : set)
      for (String s2 : set)
        write(args[0], index++, s1, s2, lines);
  }

  private static void write(String string, int i, String s1, String s2, List<String> lines) {
    PrintWriter out = IOUtils.openOutHard(string + "." + i + ".ped");
    for (String line : lines) {
      // replaceAll takes a regex, but these placeholders contain only letters, so they match
      // literally.
      line = line.replaceAll("XXX", s1);
      line = line.replaceAll("YYY", s2);
      out.println(line);
    }
    out.close();
  }
}
