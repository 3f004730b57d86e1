/*
 * Computes weighted final course grades. It reads grading-scheme.csv into normalized weights and
 * per-activity norms, then reads the last column of each activity's marked/grades.csv, dividing it
 * by that activity's norm. For every id in final-student-ids.txt it adds up weight times score,
 * plus the addition option. It prints a table with the scores, final grade and letter grade, a row
 * of means, and a histogram of letter-grade fractions.
 */
package marking;

import fig.basic.LogInfo;
import fig.basic.Option;
import fig.basic.Pair;
import fig.exec.Execution;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuts.io.IO;
import nuts.math.StatisticsMap;
import nuts.tui.Table;
import nuts.util.CollUtils;
import nuts.util.Counter;
import nuts.util.CounterMap;
import nuts.util.MathUtils;

public class FinalGrade implements Runnable {

  public void run() {
    List<String> activities = CollUtils.list();
    Pair<Counter<String>, Counter<String>> scheme = readScheme(activities);
    Counter<String> weights = scheme.getFirst();
    CounterMap<String, String> grades = readGrades(scheme.getFirst().keySet(), scheme.getSecond());

    Set<String> students = CollUtils.set();
    for (String line : IO.i("final-student-ids.txt")) {
      if (line == null || line.length() <= 0)
        continue;
      // Lines are prefixed with "s", so the first field of a grades.csv row must also carry the
      // "s" to match.
      students.add("s" + line);
    }

    Table table = new Table();
    StatisticsMap<String> sm = new StatisticsMap<String>();
    Counter<String> letterGradeCounter = new Counter<String>();

    table.set(0, 0, "student-id");
    int c = 1;
    for (String evalName : activities) {
      table.set(0, c++, evalName);
    }
    // The letter grade goes in column c+1, which has no header.
    table.set(0, c, "final-grade");

    int r = 1;
    for (String sid : students) {
      double finalGrade = 0;

      table.set(r, 0, sid.substring(1));
      c = 1;

      for (String evalName : activities) {
        double currentScore = grades.getCount(sid, evalName);
        sm.addValue(evalName, currentScore);

        double weight = weights.getCount(evalName);

        finalGrade += currentScore * weight;

        table.set(r, c++, currentScore);
      }
      
      // Applied after weighting, so 0.02 raises every final grade by two points on a 0–1 scale.
      finalGrade += addition;
      
      table.set(r, c, finalGrade);
      sm.addValue("final-grade", finalGrade);
      String letterGrade = letterGrade(finalGrade);
      letterGradeCounter.incrementCount(letterGrade, 1);
      table.set(r, c + 1, letterGrade);
      r++;
    }

    // The means row has no student id and is placed just below the last student.
    c = 1;

    for (String evalName : activities) {
      double currentScore = sm.getSummaryStat(evalName).getMean();
      table.set(r, c++, currentScore);
    }
    table.set(r, c, sm.getSummaryStat("final-grade").getMean());

    LogInfo.logs(table.toString());

    // Turns the counts into fractions of the class.
    letterGradeCounter.normalize();
    LogInfo.track("Histogram", true);
    for (String letterGrade : allLetterGrades) {
      LogInfo.logs(letterGrade + "\t" + letterGradeCounter.getCount(letterGrade));
    }
    LogInfo.end_track();
  }

  public static final String[] allLetterGrades = { "A+", "A", "A-", "B+", "B", "B-", "C+", "C", "<C" };

  /**
   * Each threshold is an inclusive lower bound on a 0–1 grade: 0.85 gives "A", while 0.8499 gives
   * "A-".
   */
  public static String letterGrade(double finalGrade) {
    if (finalGrade >= 0.90)
      return allLetterGrades[0];
    if (finalGrade >= 0.85)
      return allLetterGrades[1];
    if (finalGrade >= 0.80)
      return allLetterGrades[2];
    if (finalGrade >= 0.76)
      return allLetterGrades[3];
    if (finalGrade >= 0.72)
      return allLetterGrades[4];
    if (finalGrade >= 0.68)
      return allLetterGrades[5];
    if (finalGrade >= 0.64)
      return allLetterGrades[6];
    if (finalGrade >= 0.60)
      return allLetterGrades[7];
    return allLetterGrades[8];

  }

  private CounterMap<String, String> readGrades(Set<String> keySet, Counter<String> norms) {
    CounterMap<String, String> result = new CounterMap<String, String>();
    for (String activityName : keySet) {
      File curGradeDir = new File(activityName, "marked");
      File curGradeFile = new File(curGradeDir, "grades.csv");
      double currentNorm = norms.getCount(activityName);

      // A zero norm throws before any division by zero can happen.
      if (currentNorm == 0)
        throw new RuntimeException();

      for (List<String> line : IO.iCSV(curGradeFile)) {
        // Empty rows and rows whose id begins with '#' are skipped.
        if (line.size() <= 0 || line.get(0).length() <= 0 || line.get(0).charAt(0) == '#')
          continue;

        String sid = line.get(0);
        if (sid == null || sid.equals(""))
          continue;

        String scoreField = line.get(line.size() - 1);

        // unparsable scores count as zero
        double score = 0;
        try {
          score = Double.parseDouble(scoreField);
        } catch (Exception e) {

        }
        // Scales to 0–1 by the norm: 18 with norm 20 gives 0.9.
        score /= currentNorm;

        result.setCount(sid, activityName, score);
      }
    }
    return result;
  }

  private Pair<Counter<String>, Counter<String>> readScheme(List<String> activities) {
    File schemeFile = new File("grading-scheme.csv");

    File backup = new File(Execution.getFile("grading-scheme.txt.bu"));
    // Keeps a copy of the scheme as it was read, in the execution directory.
    IO.cp(schemeFile, backup);

    Counter<String> weights = new Counter<String>();
    Counter<String> norms = new Counter<String>();

    for (Map<String, String> line : IO.iCSVMap(schemeFile)) {
      String evaluationName = line.get("evaluationName");
      activities.add(evaluationName);
      double weight = Double.parseDouble(line.get("weight"));
      double norm = Double.parseDouble(line.get("norm"));

      // A repeated evaluationName throws.
      if (weights.containsKey(evaluationName)) {
        throw new RuntimeException();
      }
      weights.setCount(evaluationName, weight);
      norms.setCount(evaluationName, norm);
    }

    double totalCount = weights.totalCount();
    if (!MathUtils.close(1, totalCount))
      LogInfo.warning("Counts are not normalized!");

    // Weights that do not add up to 1 only trigger a warning, then get rescaled: weights 2 and 2
    // each become 0.5.
    weights.normalize();

    LogInfo.track("Scheme", true);
    for (String key : weights) {
      LogInfo.logs("" + key + "\t" + weights.getCount(key));
    }
    LogInfo.end_track();

    return Pair.makePair(weights, norms);
  }

  @Option
  public double addition = 0.0;
  
  public static void main(String[] args) {
    IO.run(args, new FinalGrade());
  }

}
