/*
 * Tests the final-grade programs of the marking package. Each test writes its inputs as CSV files,
 * then runs a program in-process or through ChildJvm in a working folder. Results are read from
 * stdout or from an upload file that copies a 16-column template and fills the last column,
 * Percent Grade. Several programs read from fixed absolute folders, so those tests write their
 * inputs there and find the outputs through Execution.getFile.
 */
package marking;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fig.exec.Execution;
import testutil.Capture;
import testutil.ChildJvm;

public class FinalGradesTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static void write(File f, String text) throws Exception
  {
    f.getParentFile().mkdirs();
    Files.writeString(f.toPath(), text);
  }

  /**
   * The row has 15 cells and stops before Percent Grade, which the programs append.
   */
  static String templateRow(String id) { return "2013W,UBC,STAT," + id + ",302,101,Doe,Ann,BSC,3,G,A,1,3,U\n"; }
  static final String TEMPLATE_HEADER = "Session,Campus,Subject,Student Number,Course,Section,Surname,Given Name,Program,Year,Standing,Status,Term,Credits,Level,Percent Grade\n";

  /** Grade in column 15 of the upload file's row for this id. */
  static double uploaded(File upload, String id) throws Exception
  {
    for (String line : Files.readAllLines(upload.toPath()))
    {
      // split without a limit drops trailing empty strings, so a row with an empty grade would
      // have only 15 cells; tests that expect an empty grade split with -1 instead.
      String[] cells = line.split(",");
      // Cell 3 is Student Number.
      if (cells[3].equals(id)) return Double.parseDouble(cells[15]);
    }
    throw new AssertionError(id);
  }

  @Test public void finalGradeWeighsNormalizedActivitiesAndAddsTheAddition() throws Exception
  {
    File dir = tmp.getRoot();
    write(new File(dir, "grading-scheme.csv"), "evaluationName,weight,norm\nhw1,0.4,10\nexam,0.6,100\n");
    write(new File(dir, "final-student-ids.txt"), "111\n222\n");
    write(new File(dir, "hw1/marked/grades.csv"), "student-id,q1,total\ns111,5,10\ns222,5,5\n");
    // The "#skipped" row does not count; the expected totals use only the s111 and s222 rows.
    write(new File(dir, "exam/marked/grades.csv"), "student-id,total\n#skipped,1\ns111,90\ns222,50\n");
    // s111: .4*1 + .6*.9 = .94 (A+), s222: .4*.5 + .6*.5 = .5 (<C)
    String out = ChildJvm.out(dir, "", "marking.FinalGrade");
    // The output pairs each letter with the fraction of students who got it, so each of the two
    // students counts 0.5.
    assertTrue(out, out.contains("A+\t0.5"));
    assertTrue(out, out.contains("<C\t0.5"));
    // With an addition of 0.1, s222 moves from 0.5 to 0.6, which lies in the C band [.60, .64),
    // while s111 stays A+.
    out = ChildJvm.out(dir, "", "marking.FinalGrade", "-addition", "0.1");
    assertTrue(out, out.contains("A+\t0.5"));
    assertTrue(out, out.contains("C\t0.5"));
    assertFalse(out, out.contains("<C\t0.5"));
  }

  @Test public void stat302Fall2013CurvesTheFinalAndWritesTheUploadFile() throws Exception
  {
    File dir = new File("/Users/instructor/Documents/courses/stat302-fa2013-14/marking");
    write(new File(dir, "weights.csv"), "activity,maxScore,weight\nAssignments,40,0.3\nMidterm,50,0.3\nFinal (115),115,0.4\n");
    write(new File(dir, "ALL_GRADES.csv"), "Student Number,Assignments,Midterm,Final (115)\n11111111,36,45,100\n33333333,42,,80\n");
    write(new File(dir, "final-grades-template.csv"), TEMPLATE_HEADER + templateRow("11111111") + templateRow("33333333"));
    FinalGradesStat302Fall2013.main(new String[0]);
    File upload = new File(Execution.getFile("stat302-to-upload.csv"));
    // 36/40 = .9 and 45/50 = .9, and the final is curved as (100/115)^0.7 before its 0.4 weight is
    // applied.
    assertEquals(100 * (.3 * .9 + .3 * .9 + .4 * Math.pow(100 / 115., .7)), uploaded(upload, "11111111"), 1e-9);
    // assignments capped at the maximum, a missing midterm counts 0
    assertEquals(100 * (.3 + .4 * Math.pow(80 / 115., .7)), uploaded(upload, "33333333"), 1e-9);
    // A histogram of the grades is written next to the upload file.
    assertTrue(new File(Execution.getFile("hist.pdf")).exists());
  }

  @Test public void stat302Fall2013LeavesTheGradeOfAStudentWithoutGradesEmpty() throws Exception
  {
    File dir = new File("/Users/instructor/Documents/courses/stat302-fa2013-14/marking");
    write(new File(dir, "weights.csv"), "activity,maxScore,weight\nMidterm,50,1\n");
    write(new File(dir, "ALL_GRADES.csv"), "Student Number,Midterm\n11111111,25\n");
    // 22222222 is in the template but not in ALL_GRADES.csv, so its grade stays empty. 11111111
    // scores 25/50 with weight 1, which gives 50.
    write(new File(dir, "final-grades-template.csv"), TEMPLATE_HEADER + templateRow("22222222") + templateRow("11111111"));
    FinalGradesStat302Fall2013.main(new String[0]);
    File upload = new File(Execution.getFile("stat302-to-upload.csv"));
    // The -1 limit keeps the trailing empty cell, so index 15 exists.
    assertEquals("", Files.readAllLines(upload.toPath()).get(1).split(",", -1)[15]);
    assertEquals(50, uploaded(upload, "11111111"), 1e-9);
  }

  @Test public void stat302Version2MovesAnExcusedWeightOntoTheFinal() throws Exception
  {
    File dir = tmp.getRoot();
    // 33333333 is listed as skipped, so its upload row keeps an empty grade.
    write(new File(dir, "skipped.txt"), "33333333\n");
    // Each activity names its own file, its id and score columns, a weight, a maximum score and a
    // curve exponent; the normalized score is raised to that exponent.
    write(new File(dir, "weights.csv"), "activity,file,studentCol,scoreCol,weight,maxScore,curveExponent\n"
        + "hw,hw.csv,id,score,0.4,10,1\nfinal,final.csv,sn,pts,0.6,100,0.5\n");
    // The DOCTORNOTE entry excuses 22222222 from hw.
    write(new File(dir, "hw.csv"), "id,score\n11111111,5\n22222222,DOCTORNOTE\n");
    write(new File(dir, "final.csv"), "sn,pts\n11111111,64\n22222222,81\n");
    write(new File(dir, "final-grades-template.csv"), TEMPLATE_HEADER + templateRow("11111111") + templateRow("22222222") + templateRow("33333333"));
    ChildJvm.out(dir, "", "marking.FinalGradesStat302Version2");
    File upload = null;
    // A ChildJvm run keeps its outputs in its own folder under state/execs of the working folder,
    // so the loop looks for the one that holds the upload file.
    for (File exec : new File(dir, "state/execs").listFiles())
      if (new File(exec, "stat302-to-upload.csv").exists()) upload = new File(exec, "stat302-to-upload.csv");
    // .4*.5 + .6*sqrt(.64) = .68; excused: 1.0*sqrt(.81) = .9
    assertEquals(68, uploaded(upload, "11111111"), 0);
    assertEquals(90, uploaded(upload, "22222222"), 0);
    List<String> lines = Files.readAllLines(upload.toPath());
    assertEquals(16, lines.get(3).split(",", -1).length);
    assertEquals("", lines.get(3).split(",", -1)[15]);
  }

  @Test public void stat547Fall2013TakesLetterGradesAsNormalizedValues() throws Exception
  {
    File dir = new File("/Users/grader/Documents/courses/stat547-fa2013-14/marking");
    write(new File(dir, "weights.csv"), "activity,maxScore,weight\nAssignments,40,0.4\nProject,1,0.3\nExam,60,0.3\n");
    // Project marks are letter grades with a maximum of 1. The Exam score 66 exceeds its maximum
    // of 60.
    write(new File(dir, "ALL_GRADES.csv"), "Student Number,Assignments,Project,Exam\n11111111,38,A-,66\n22222222,38,C,66\n");
    write(new File(dir, "final-grades-template.csv"), TEMPLATE_HEADER + templateRow("11111111") + templateRow("22222222"));
    FinalGradesStat547Fall2013.main(new String[0]);
    File upload = new File(Execution.getFile("stat547-to-upload.csv"));
    // A- counts as .84, and the exam is capped at full marks, so it contributes its whole weight
    // of .3.
    assertEquals(100 * (.4 * 38 / 40. + .3 * .84 + .3), uploaded(upload, "11111111"), 1e-9);
    // a C is the top of FinalGrade's C band, [.60, .64)
    assertEquals(100 * (.4 * 38 / 40. + .3 * .63 + .3), uploaded(upload, "22222222"), 1e-9);
  }

  @Test public void quickMergeScoresClickers() throws Exception
  {
    File dir = new File("/Users/instructor/Documents/courses/stat302-fa2013-14/marking");
    // 44444444 has no clicker row, so the program prints "null" for that student.
    write(new File(dir, "temp.csv"), "Student Number,Name\n11111111,Ann\n22222222,Bob\n44444444,Dee\n");
    write(new File(dir, "clickers.csv"), "Username,Total\n11111111,28\n22222222,10\n");
    // Totals of 28 and 10 are printed as 6.0 and 4.0, one line per student in the order of
    // temp.csv.
    assertEquals("11111111,6.0\n22222222,4.0\n44444444,null\n", Capture.out(() -> QuickMerge.main(new String[0])));
  }

  @Test public void quickMerge2JoinsTheNormalizedGrades() throws Exception
  {
    File dir = new File("/Users/instructor/Documents/courses/stat547-fa2013-14/marking");
    write(new File(dir, "ALL_GRADES.csv"), "Student Number,Assignments\n11111111,38\n22222222,30\n");
    // The program reads grades.csv from run 31 under state/execs. Its header cells carry trailing
    // spaces, and the rows are joined to the ALL_GRADES ids once the "s" prefix is removed; the
    // program prints the normalized column.
    write(new File(dir, "state/execs/31.exec/grades.csv"), "student-id,q1 ,normalized \ns11111111,4.0,0.9\ns22222222,3.0,0.65\n");
    assertEquals("11111111,0.9\n22222222,0.65\n", Capture.out(() -> QuickMerge2.main(new String[0])));
  }
}
