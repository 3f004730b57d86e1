/*
 * Copies the file named by the first argument to the same name plus ".remempty", leaving out lines
 * of length zero; lines holding only spaces are kept.
 */
package scratch;

import fig.basic.IOUtils;

import java.io.IOException;
import java.io.PrintWriter;

import nuts.io.IO;

public class RemoveEmptyLines
{

  public static void main(String [] args) throws IOException
  {
    PrintWriter out = IOUtils.openOut(args[0] + ".remempty");
    for (String line : IO.i(args[0]))
    {
      if (line.length() > 0)
        out.append(line + "\n");
    }
    out.close();
  }
}
