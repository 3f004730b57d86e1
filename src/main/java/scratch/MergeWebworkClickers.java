/*
 * Merges two CSV gradebooks into one grade per student and prints "sid,grade" rows. A mapping file
 * groups columns: each line is one group, and each field lists one gradebook's column names,
 * separated by whitespace. Each score is divided by that column's top score. Each group is
 * averaged per gradebook, and the better gradebook wins. A student's six group results are then
 * averaged with the lowest dropped.
 */
package scratch;

import briefj.BriefIO;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class MergeWebworkClickers
{

  public static String [] gradeFiles = new String [] {"webwork-final-raw.csv","clicker-final-raw.csv"};
  public static String mappingFile = "clicker-webwork-map.txt";
    
  /**
   * One map per gradebook, in gradeFiles order, from student id to column name to score.
   */
  public static List<Map<String,Map<String,Double>>> grades = Lists.newArrayList();
  /**
   * Per gradebook, the union of every column name the mapping mentions; only these CSV columns are
   * parsed.
   */
  public static List<Set<String>> allIndices = Lists.newArrayList();
  /**
   * Per gradebook, the column lists of each mapping line, so indices.get(i).get(g) is group g's
   * columns in gradebook i.
   */
  public static List<List<List<String>>> indices = Lists.newArrayList();
  
  public static void main(String [] args)
  {
    for (int i = 0; i < gradeFiles.length; i++)
    {
      allIndices.add(new LinkedHashSet<String>());
      indices.add(new ArrayList<List<String>>());
    }
    
    // A field's position in the line selects the gradebook, following gradeFiles order, so the
    // first field names webwork columns and the second clicker columns.
    for (List<String> line : BriefIO.readLines(mappingFile).splitCSV())
    {
      int i = 0;
      for (String indicesString : line)
      {
        List<String> currentIndices = Arrays.asList(indicesString.split("\\s+"));
        allIndices.get(i).addAll(currentIndices);
        indices.get(i).add(currentIndices);
        i++;
      }
    }
    
    int i = 0;
    for (String gradeFile : gradeFiles)
    {
      Map<String,Map<String,Double>> gradeMap = Maps.newLinkedHashMap();
      grades.add(gradeMap);
      for (Map<String,String> line : BriefIO.readLines(gradeFile).indexCSV())
      {
        // All whitespace is removed from usernames so ids in both files match; rows with a blank
        // id are skipped.
        String studentId = line.get("Username").replaceAll("\\s+","");
        if (StringUtils.isEmpty(studentId)) continue;
        Map<String,Double> studentGrades = Maps.newHashMap();
        gradeMap.put(studentId, studentGrades);
        for (String index : line.keySet())
        {
          // Header names are compared and stored with whitespace and double quotes removed, so
          // they match the mapping's names.
          if (allIndices.get(i).contains(index.replaceAll("\\s+","").replaceAll("\"","")))
          {
            String entry = line.get(index);
            // A blank cell counts as a score of 0.
            double parsed = StringUtils.isEmpty(entry) ? 0 : Double.parseDouble(entry);
            studentGrades.put(index.replaceAll("\\s+","").replaceAll("\"",""), parsed);
          }
        }  
      }
      i++;
    }
    
    List<Map<String, Double>> maxes = Lists.newArrayList();
    for (i = 0; i < grades.size(); i++)
    {
      Map<String, Double> max = new LinkedHashMap<String, Double>();
      maxes.add(max);
      for (String studentId : grades.get(i).keySet())
        for (String index : grades.get(i).get(studentId).keySet())
        {
          double current = grades.get(i).get(studentId).get(index);
          // Starting from -1 makes the first value seen, even 0, the column's maximum.
          double old = max.containsKey(index) ? max.get(index) : -1;
          if (current > old)
            max.put(index, current);
        }
    }
  
    Set<String> allIds = Sets.newLinkedHashSet();
    allIds.addAll( grades.get(0).keySet() );
    allIds.addAll( grades.get(1).keySet() );
    
    System.out.println("sid,grade");
    for (String studentId : allIds)
    {
      // Six groups are read, so the mapping needs at least six lines.
      double [] groupGrade = new double [6];
      for (int g = 0; g < 6; g++)
      {
        double max = 0;
        for (i = 0; i < 2; i++)
        {
          double current = 0;
          for (String index : indices.get(i).get(g))
          {
            // A student missing from one gradebook, or a missing column, throws
            // NullPointerException here and adds nothing. Example: scores 8 and 5 against maxima
            // 10 and 5 add 0.8 + 1.0.
            try {current += grades.get(i).get(studentId).get(index) / maxes.get(i).get(index);}
            catch (NullPointerException npe)
            {
              // do nothing
            }
          }
          // Dividing by the group's column count turns that example into 0.9; a student absent
          // from this gradebook gets 0.
          current /= indices.get(i).get(g).size();
          // The better of the two gradebooks' averages is kept; if both are 0 the group stays 0.
          if (current > max)
          {
            max = current;
          }
        }
        groupGrade[g] = max;
      }
      System.out.println(studentId + "," + averageDropWorst(groupGrade));
    }
  }

  /**
   * Averages the array after removing one lowest entry and needs at least two entries. Example:
   * {0.9, 0.5, 1, 1, 0.8, 0.6} drops 0.5 and returns 4.3 / 5 = 0.86.
   */
  private static double averageDropWorst(double [] groupGrade)
  {
    
    if (groupGrade.length < 2)
      throw new RuntimeException();
    double min = Double.POSITIVE_INFINITY;
    int argmin = -1;
    for (int i = 0; i < groupGrade.length; i++)
    {
      double cur = groupGrade[i];
      // The strict comparison means only the first of tied minima is dropped.
      if (cur < min)
      {
        min = cur;
        argmin = i;
      }
    }
    double sum = 0.0;
    for (int i = 0; i < groupGrade.length; i++)
    {
      if (i == argmin) continue;
      sum += groupGrade[i];
    }
    return sum / (groupGrade.length - 1.0);
  }

}
