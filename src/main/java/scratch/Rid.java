/*
 * Prints the name of each entry in the current directory whose name contains the first argument
 * and whose options.map has a line containing either of two fixed substrings; the break prints
 * each name at most once.
 */
package scratch;

import java.io.File;

import nuts.io.IO;

public class Rid
{

  
  public static void main(String [] args)
  {
    for (File f : IO.ls(new File(".")))
    {
      if (!f.getName().contains(args[0])) continue;
      File options = new File(f,"options.map");
      if (options.exists())
      {
        for (String line : IO.i(options))
        {
          if (line.contains("jain") || line.contains("geyser"))
          {
            System.out.println(f.getName());
            break;
          }
        }
      }
      
    }
  }
  
}
