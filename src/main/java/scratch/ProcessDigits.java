/*
 * Labels each line of a fixed feature file with its index divided by 200, so each run of 200 lines
 * shares a label. The labelled lines are shuffled with seed 1; the first 200 go to
 * test/digits-train and the rest to test/digits-test.
 */
package scratch;

import fig.basic.IOUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import nuts.io.IO;

public class ProcessDigits
{

  public static void main(String [] args) throws IOException
  {
    List<String> result = new ArrayList<String>();
    int i = 0;
    for (String line : IO.i("/Users/jdoe/Documents/downloads/mfeat/mfeats"))
    {
      result.add(""+ i / 200 + "\t" + line);
      i++;
    }
    
    Collections.shuffle(result,new Random(1));
    
    
    PrintWriter pwtr = IOUtils.openOut("test/digits-train");
    PrintWriter pwte = IOUtils.openOut("test/digits-test");
    i = 0;
    for (String line : result)
    {
      if (i < 200)
        pwtr.append(line+"\n");
      else
        pwte.append(line+"\n");
      i++;
    }
    
    
    pwtr.close();
    pwte.close();
    
  }
}
