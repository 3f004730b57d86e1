/*
 * Computes final course grades from a single combined grade sheet and writes an upload sheet.
 * Maximum scores and weights per activity come from a weights table, keyed by activity name. Each
 * student row in the combined sheet then has a matching column for every activity. Numeric cells
 * are capped and normalized; letter-grade cells are mapped to fixed fractions instead. Weighted
 * sums are logged with statistics, a histogram and letter-grade counts, and the template is copied
 * with an unrounded percentage column inserted.
 */
package marking;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import fig.basic.IOUtils;
import fig.basic.LogInfo;
import fig.basic.Option;
import fig.basic.StrUtils;
import fig.exec.Execution;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nuts.io.IO;
import nuts.math.PlotHistogram;
import nuts.math.StatisticsMap;
import nuts.util.Counter;

public class FinalGradesStat547Fall2013 implements Runnable
{
  
  /**
   * Fixed fractions used when a score cell holds a letter grade; these values are taken as already
   * normalized and bypass capping.
   */
  Map<String,Double> letterValues = Maps.newHashMap();
  {
    letterValues.put("A+", 1.0);
    letterValues.put("A", .89);
    letterValues.put("A-", .84);
    letterValues.put("B+", .79);
    letterValues.put("B", .75);
    letterValues.put("B-", .71);
    letterValues.put("C+", .67);
    letterValues.put("C", .63);
    letterValues.put("<C", .59);
  }

  /**
   * Exponent used by the curve method, settable as a command-line option.
   */
  @Option
  public double finalExamCurve = .7;

  public static void main(String [] args)
  {
    IO.run(args, new FinalGradesStat547Fall2013());
    
  }
  
  @Override
  public void run()
  {
    Map<String,Double> maxScore = Maps.newHashMap();
    Map<String,Double> wei = Maps.newHashMap();
    for (Map<String,String> fields : IO.iCSVMap("/Users/grader/Documents/courses/stat547-fa2013-14/marking/weights.csv"))
    {
      maxScore.put(fields.get("activity"), Double.parseDouble(fields.get("maxScore")));
      wei.put(fields.get("activity"), Double.parseDouble(fields.get("weight")));
    }

      Map<String,String> failures = Maps.newHashMap();
      
      Map<String, Double> grades = Maps.newHashMap();
      
      LogInfo.logs("maxScores = " + maxScore);
      LogInfo.logs("weights = " + wei);
      
      Counter<String> letterGradeHist = new Counter<String>();
      
      int nFails = 0;

      PlotHistogram hist = new PlotHistogram();
        
      StatisticsMap.DescriptiveStatisticsMap<String> 
        statistics = new StatisticsMap.DescriptiveStatisticsMap<String>();
          
      List<String> ids = Lists.newArrayList();
      for (Map<String,String> fields : IO.iCSVMap("/Users/grader/Documents/courses/stat547-fa2013-14/marking/ALL_GRADES.csv"))
      {
        String id = fields.get("Student Number");
        if (id == null)
          continue;
        LogInfo.track("Compiling grade for " + id);
        ids.add(id);
        double studentSum = 0.0;
        // Iteration follows the hash map's key order, not the weights file order; the weighted sum
        // is the same either way, but log lines may appear in any order.
        for (String activity : maxScore.keySet())
        {
          String currentLog = activity + " : ";
          String fieldStr = fields.get(activity);
          currentLog += fieldStr;
          boolean capNorm = true;
          // letter grades are translated to an already normalized value
          if (fieldStr != null && !fieldStr.matches("\\s*[0-9.]*\\s*"))
          {
            capNorm = false;
            fieldStr = "" + letterValues.get(fieldStr);
            currentLog += " -translate-> " + fieldStr;
          }
          double fieldValue;
          // An absent or empty cell scores zero.
          if (fieldStr == null || "".equals(fieldStr))
          {
            fieldValue = 0.0;
          }
          else
            fieldValue = Double.parseDouble(fieldStr);
          currentLog += " -parse-> " + fieldValue;
          if (capNorm)
          {
            // For example a numeric score of 18 with a maximum of 20 becomes 0.9.
            double max = maxScore.get(activity);
            fieldValue = Math.min(max, fieldValue);
            currentLog += " -cap-> " + fieldValue + "/" + max;
            fieldValue = fieldValue / max;
            currentLog += " -norm-> " + fieldValue;
          }
          
          statistics.addValue(activity, fieldValue);
          studentSum += wei.get(activity) * fieldValue;
          
          LogInfo.logsForce(currentLog);
        }
        
        double studentGrade = studentSum ;
        // Totals from 0.485 up to 0.5 are lifted to exactly 0.5, so they are not counted as fails.
        if (studentGrade <= 0.5 && studentGrade >= 0.485)
        {
          studentGrade = 0.5;
          LogInfo.logsForce("Rounding up 48.5 to 50");
        }
        letterGradeHist.incrementCount(FinalGrade.letterGrade(studentGrade), 1.0);
        grades.put(id, studentGrade);
        
        LogInfo.logsForce("student-total = " + studentGrade);
        statistics.addValue("TOTAL", studentGrade);
        
        hist.addPoint(studentGrade);
        
        if (studentGrade < 0.5)
        {
          nFails++;
          failures.put(id, "" + studentGrade);
        }
        LogInfo.end_track();
      }
      
      LogInfo.logs("nStudents = " + ids.size());
      
      LogInfo.logsForce(statistics.printAll() + "\n");
      
      LogInfo.logsForce("nFails = " + nFails + " " + failures);

      LogInfo.logsForce("curveValue = " + finalExamCurve);
      
      hist.savePlot(new File(Execution.getFile("hist.pdf")));
      
      LogInfo.track("Grade hist (unnorm)");
      for (String key : FinalGrade.allLetterGrades)
      {
        LogInfo.logsForce(key + "\t" + letterGradeHist.getCount(key));
      }
      LogInfo.end_track();
      letterGradeHist.normalize();
      
      LogInfo.track("Grade hist");
      for (String key : FinalGrade.allLetterGrades)
      {
        LogInfo.logsForce(key + "\t" + letterGradeHist.getCount(key));
      }
      LogInfo.end_track();

      PrintWriter out = IOUtils.openOutEasy(Execution.getFile("stat547-to-upload.csv"));
      
      try
      {
        boolean first = true;
        for (List<String> line : IO.iCSV("/Users/grader/Documents/courses/stat547-fa2013-14/marking/final-grades-template.csv"))
        {
          line = new ArrayList<String>(line);
          if (!first)
          {
            String id = line.get(3);
            if (id == null || "".equals(id))
              continue;
            Double stored = grades.get(id);
            // The percentage is written unrounded, for example 0.873 gives about 87.3; a template
            // student with no computed grade gets an empty cell.
            line.add(15, stored == null ? "" : "" + (stored * 100));
          }
          out.println(StrUtils.join(line, ","));
        
          first = false;
        }
      }
      finally
      {
        out.close();
      }
  }
  
  /**
   * Zero stays zero; otherwise the score is raised to finalExamCurve, for example 0.64 with 0.7
   * gives about 0.73.
   */
  private double curve(double fieldValue)
  {
    if (fieldValue == 0.0)
      return 0.0;
    else
    {
      double result = Math.pow(fieldValue, finalExamCurve);
      return result;
    }
  }



}
