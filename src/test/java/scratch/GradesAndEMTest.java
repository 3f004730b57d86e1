/*
 * Tests the grading programs and a semi-supervised classifier. FinalGrades writes to-upload.csv
 * and final-grades.csv into the fig Execution directory, where the test reads them back.
 * MergeWebworkClickers takes its inputs from static fields set before main. SemiSupAsym trains on
 * synthetic two-cluster points in which some positives are unlabeled.
 */
package scratch;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Random;

import fig.exec.Execution;
import nuts.io.IO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.Capture;

public class GradesAndEMTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private String file(String name, String contents) throws Exception
  {
    File f = tmp.newFile(name);
    IO.writeToDisk(f, contents);
    return f.getPath();
  }

  @Test public void finalGradesWeighsCapsAndMarksFailures() throws Exception
  {
    // Three students: full marks, about half marks with one empty quiz and one RW quiz, and
    // near-zero marks with no final exam.
    String marks = file("merged.csv", "Student Number,Quiz1,Quiz2,Quiz3,Quiz4,A1,A2,A3,A4,A5,Midterm,Final Exam\n"
        + "111,5,5,10,10,16,18,23,17,31,40,90\n"
        + "222,2.5,,5,RW,8,9,11.5,8.5,15.5,20,45\n"
        + "333,0,0,0,0,0,0,0,0,0,10,\n");
    String log = Capture.out(() -> FinalGrades.main(new String[] {"-f", marks}));
    // Only student 333 counts as failed.
    assertTrue(log, log.contains("nFailed=1.0"));
    String[] upload = IO.f2s(new File(Execution.getFile("to-upload.csv"))).split("\n");
    // quizzes add 5% of their average (missing RW dropped, empty = 0) on top, capped at 100
    assertTrue(upload[0], upload[0].matches("2011,W,STAT,302,201,111,100,"));
    assertTrue(upload[1], upload[1].matches("2011,W,STAT,302,201,222,52,"));
    // Student 333, with an empty final, gets 8 and the DNW flag.
    assertTrue(upload[2], upload[2].matches("2011,W,STAT,302,201,333,8,DNW"));
    String[] grades = IO.f2s(new File(Execution.getFile("final-grades.csv"))).split("\n");
    // Each mark is written as a fraction of its maximum.
    assertTrue(grades[2], grades[2].endsWith(",0.3333333333333333,0.5,0.5,0.5,0.5,0.5,0.5,0.5,0.5,0.5166666666666667,"));
    assertTrue(grades[3], grades[3].endsWith(",0.075,*"));
  }

  @Test public void mergeWebworkClickersKeepsTheBetterSourcePerGroupAndDropsTheWorstGroup() throws Exception
  {
    // w4 and w5 together map to the clicker column c4.
    MergeWebworkClickers.mappingFile = file("map.txt", "w1,c1\nw2,c2\nw3,c3\nw4 w5,c4\nw6,c5\nw7,c6\n");
    // alice's webwork name is padded with spaces, bob appears only in webwork, and carol only in
    // clickers.
    MergeWebworkClickers.gradeFiles = new String[] {
        file("webwork.csv", "Username,w1,w2,w3,w4,w5,w6,w7\n alice ,10,10,10,10,10,10,0\nbob,5,10,,10,0,10,10\n"),
        file("clicker.csv", "Username,c1,c2,c3,c4,c5,c6\nalice,1,1,1,1,1,1\ncarol,2,2,2,2,2,0\n")};
    String out = Capture.out(() -> MergeWebworkClickers.main(new String[0]));
    assertEquals("sid,grade\nalice,1.0\nbob,0.8\ncarol,1.0\n", out);
  }

  /**
   * Writes n points where i % 5 < 2 marks a positive centred at 3 (else 0) in f1 and f2 with
   * standard deviation 0.5; with noisyLabels, positives with i % 10 == 1 get label 0, and ubchi1
   * is always 7.
   */
  private String points(String name, int n, boolean noisyLabels, Random rand) throws Exception
  {
    StringBuilder csv = new StringBuilder("unique_id, f1, multiconf, f2, ubchi1\n");
    for (int i = 0; i < n; i++)
    {
      boolean pos = i % 5 < 2;
      double m = pos ? 3 : 0;
      int label = pos && !(noisyLabels && i % 10 == 1) ? 1 : 0;
      csv.append(i + ", " + (m + rand.nextGaussian() / 2) + ", " + label + ", " + (m + rand.nextGaussian() / 2) + ", 7\n");
    }
    return file(name, csv.append("\n").toString());
  }

  @Test public void semiSupAsymFindsTheHiddenPositives() throws Exception
  {
    Random rand = new Random(3);
    // Both sets draw from one Random, so the test points follow the training draws in the seeded
    // stream.
    String train = points("train.csv", 60, true, rand), test = points("test.csv", 30, false, rand);
    String out = Capture.out(() -> SemiSupAsym.main(new String[] {"-trainingDataFile", train, "-testDataFile", test}));
    // 24 of 60 are positive, 18 of them labeled
    assertTrue(out, out.contains("Fraction labeled: 0.3\n"));
    assertTrue(out, out.contains("Precision: 1.0\n"));
    assertTrue(out, out.contains("Recall: 1.0\n"));
  }
}
