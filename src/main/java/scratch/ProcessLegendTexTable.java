/*
 * Copies a LaTeX table from the input file to the output file. Rows whose count is below 1 are
 * replaced with a row that keeps the leading parenthesized number and spans a notice across seven
 * columns.
 */
package scratch;

import fig.basic.IOUtils;
import fig.basic.Option;

import java.io.PrintWriter;

import nuts.io.IO;
import nuts.lang.StringUtils;

public class ProcessLegendTexTable implements Runnable
{

  @Option 
  public String input;
  @Option 
  public String output;
  
  public static void main(String [] args)
  {
    IO.runLight(args, new ProcessLegendTexTable());
  }

  @Override
  public void run()
  {
    PrintWriter out = IOUtils.openOutHard(output);
    for (String line : IO.i(input))
    {
      // Infinity stays when the row has fewer than eight & fields or the field is not a number, so
      // such lines are copied unchanged.
      double count = Double.POSITIVE_INFINITY;
      try
      {
        String lastField = line.split("[&]")[7];
        // Backslashes are removed first so a field ending in the row terminator still parses.
        count = Double.parseDouble(lastField.replaceAll("\\\\",""));
      }
      catch (Exception e)
      {}
      if (count < 1.0)
      {
        String number = StringUtils.selectFirstRegex("^[(]([0-9]+)[)].*",line);
        out.println("(" + number + ") & \\multicolumn{7}{l}{\\emph{Not enough data available for reliable sound change estimates}}\\\\  ");
      } else
      {
        out.println(line);
      }
    }
    out.close();
  }

}
