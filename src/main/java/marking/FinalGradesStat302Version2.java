/*
 * Computes final course grades from per-activity score files and writes an upload sheet. A skip
 * list and a weights table are read first; the weights table gives each activity's score file, id
 * and score columns, weight, maximum and curve exponent. Every activity file is loaded into a
 * per-activity map keyed by student id. Each template row then gets a weighted sum of capped,
 * normalized and optionally curved scores. Weight from excused activities is carried forward onto
 * "final", so "final" must come after them in the weights file. Statistics, a histogram and
 * letter-grade counts are logged, and the template is copied with a percentage column inserted.
 */
package marking;

import briefj.BriefIO;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import fig.basic.IOUtils;
import fig.basic.LogInfo;
import fig.basic.StrUtils;
import fig.exec.Execution;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuts.io.IO;
import nuts.math.PlotHistogram;
import nuts.math.StatisticsMap;
import nuts.util.Counter;

public class FinalGradesStat302Version2 implements Runnable
{

  public static void main(String [] args)
  {
    IO.run(args, new FinalGradesStat302Version2());
  }
  
  @Override
  public void run()
  {

    File skipped = new File("skipped.txt");

    File finalGradesTemplateFile = new File("final-grades-template.csv");
    
    File weightsFile = new File("weights.csv");
    
    File [] files = new File[] {skipped, finalGradesTemplateFile, weightsFile};
    
    // All three inputs are checked up front, so a missing file stops the run before any partial
    // output is written.
    for (File f: files)
      if (!f.exists())
        throw new RuntimeException("The following files need to be in the marking directory: " + Arrays.toString(files));
    
    
    Set<String> skippedIds = Sets.newLinkedHashSet();
    
    for (String line : BriefIO.readLines(skipped))
    {
      if (!line.isEmpty())
      {
        // Ids containing a space are rejected here and again in the template pass, so skip-list
        // ids and template ids compare as exact strings.
        if (line.contains(" "))
          throw new RuntimeException();
        skippedIds.add(line);
      }
    }
    
    LogInfo.logsForce
            ("skipped = " + 
                    skippedIds
            );
    
    // Activity order is kept as listed, which matters because the doctor-note weight only reaches
    // "final" when "final" comes later in this list.
    List<Map<String,String>> activitySpecs = Lists.newArrayList();
        for (Map<String,String> fields : IO.iCSVMap(weightsFile))
        {
          LogInfo.logs(fields);
          activitySpecs.add(fields);
        }
    
      Map<String,String> failures = Maps.newHashMap();
      
      Map<String, Double> grades = Maps.newHashMap();
        
      Counter<String> letterGradeHist = new Counter<String>();
      
      int nFails = 0;

      PlotHistogram hist = new PlotHistogram();
        
      StatisticsMap.DescriptiveStatisticsMap<String> 
        statistics = new StatisticsMap.DescriptiveStatisticsMap<String>();
          
      Map<String,Map<String,String>> allScores = Maps.newLinkedHashMap();
      
      for (Map<String,String> activitySpec : activitySpecs)
      {
        // assumes no dups
        Map<String,String> currentScores = Maps.newLinkedHashMap();
        
        String sidField = activitySpec.get("studentCol");
        String scoreField = activitySpec.get("scoreCol");
        String activityName = activitySpec.get("activity");
        
        // Two rows with the same activity name would overwrite each other's scores, so a duplicate
        // name aborts the run.
        if (allScores.containsKey(activityName))
          throw new RuntimeException();
        
        allScores.put(activityName, currentScores);
        
        for (Map<String,String> entry : BriefIO.readLines(activitySpec.get("file")).indexCSV())
        {
          final String sid = entry.get(sidField);
          final String score = entry.get(scoreField);
          // A student listed twice in one activity file aborts the run rather than silently
          // keeping the last score.
          if (currentScores.containsKey(sid))
            throw new RuntimeException();
          currentScores.put(sid, score);
        }
      }
      
      List<String> ids = Lists.newArrayList();
      
      for (Map<String,String> fields : IO.iCSVMap(finalGradesTemplateFile))
      {
        String id = fields.get("Student Number");
        if (id != null && id.contains(" "))
          throw new RuntimeException();
        // Skipped students and rows without a student number get no grade and are not counted in
        // the statistics.
        if (skippedIds.contains(id) || id == null)
          continue;
        LogInfo.track("Compiling grade for " + id);
        ids.add(id);
        double studentSum = 0.0;
        double weightToAddToFinal = 0.0;
        for (Map<String,String> activitySpec : activitySpecs)
        {
          String activity = activitySpec.get("activity");
          String currentLog = activity + " : ";
          
          // A student missing from an activity file yields null here, which is scored as zero
          // below.
          String fieldStr = allScores.get(activity).get(id);
          
          double weight = Double.parseDouble(activitySpec.get("weight"));
          // an excused activity moves its weight onto the final exam
          if ("DOCTORNOTE".equals(fieldStr))
          {
            weightToAddToFinal += weight;
            weight = 0.0;
            LogInfo.logsForce("Doctor note was produced: adding weight to final.");
            fieldStr = "0";
          }
          
          if (activity.equals("final"))
          {
            weight += weightToAddToFinal;
            weightToAddToFinal = 0.0;
          }
          
          double fieldValue;
          // Missing, empty and "#N/A" cells all count as zero, for example an absent lab becomes
          // 0/max.
          if (fieldStr == null || "".equals(fieldStr) || "#N/A".equals(fieldStr))
          {
            fieldValue = 0.0;
          }
          else
            fieldValue = Double.parseDouble(fieldStr);
          currentLog += fieldStr + " -parse-> " + fieldValue;
          double max = Double.parseDouble(activitySpec.get("maxScore"));
          // Scores above the maximum are capped before normalizing: 45 with a maximum of 40
          // becomes 40/40 = 1.0.
          fieldValue = Math.min(max, fieldValue);
          currentLog += " -cap-> " + fieldValue + "/" + max;
          fieldValue = fieldValue / max;
          currentLog += " -norm-> " + fieldValue;
                  
          double curveExponent = Double.parseDouble(activitySpec.get("curveExponent"));
          // Exponents above 1 are refused, so curving can only raise a normalized score in (0,1),
          // never lower it.
          if (curveExponent > 1)
            throw new RuntimeException();
          if (curveExponent != 1)
          {
            fieldValue = curve(fieldValue, curveExponent);
            currentLog += " -curve-> " + fieldValue;
          }
          
          statistics.addValue(activity, fieldValue);
          studentSum += weight * fieldValue;
          
          LogInfo.logsForce(currentLog);
        }
        
        // A leftover carried weight means an excused activity came after "final" or "final" is
        // absent, and the total would be missing that weight.
        if (weightToAddToFinal != 0)
          throw new RuntimeException("Make sure to list final last in the weights.csv file");
        
        double studentGrade = studentSum ;
        // Totals from 0.485 up to 0.5 are lifted to exactly 0.5, so 0.49 becomes 0.5 and is not
        // counted as a fail below.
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
      
      LogInfo.logsForce("nStudents = " + ids.size());
      LogInfo.logsForce("nSkipped = " + skippedIds.size());
      
      LogInfo.logsForce(statistics.printAll() + "\n");
      
      LogInfo.logsForce("nFails = " + nFails + " " + failures);
      
      hist.savePlot(new File(Execution.getFile("hist.pdf")));
      
      LogInfo.track("Grade hist (unnorm)");
      for (String key : FinalGrade.allLetterGrades)
      {
        LogInfo.logsForce(key + "\t" + letterGradeHist.getCount(key));
      }
      LogInfo.end_track();
      // Raw counts are printed first; normalizing turns them into fractions of all graded students
      // for the second listing.
      letterGradeHist.normalize();
      
      LogInfo.track("Grade hist");
      for (String key : FinalGrade.allLetterGrades)
      {
        LogInfo.logsForce(key + "\t" + letterGradeHist.getCount(key));
      }
      LogInfo.end_track();

      PrintWriter out = IOUtils.openOutEasy(Execution.getFile("stat302-to-upload.csv"));
      
      try
      {
        boolean first = true;
        for (List<String> line : IO.iCSV(finalGradesTemplateFile))
        {
          line = new ArrayList<String>(line);
          // The header row is copied unchanged and gets no inserted column.
          if (!first)
          {
            String id = line.get(3);
            if (id == null || "".equals(id))
              continue;
          
            // The grade is inserted at column 15 as a rounded percentage, for example 0.873 gives
            // 87; skipped students get an empty cell.
            line.add(15, "" + (skippedIds.contains(id) ? "" : "" + Math.round(grades.get(id) * 100)).replaceFirst("[.]0", ""));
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
   * Raises a normalized score to the exponent, for example 0.25 with exponent 0.5 gives 0.5; zero
   * returns zero directly, which keeps it at zero even for an exponent of 0 or below, where the
   * power would give 1 or infinity.
   */
  private double curve(double fieldValue, double curveExponent)
  {
    if (fieldValue == 0.0)
      return 0.0;
    else
    {
      double result = Math.pow(fieldValue, curveExponent);
      return result;
    }
  }



}
