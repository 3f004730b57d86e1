/*
 * Drives the marking workflow end to end. Comment.main reads commands from stdin and writes
 * comment-descriptions.csv and student-comments.csv into the assignment folder. Grade.main then
 * reads those files together with a grading scheme, LaTeX libraries and a LaTeX template. It
 * writes grades.csv and per-student .tex and .pdf files into the run directory that
 * Execution.getFile resolves. Grade needs its Java template at a fixed path, so
 * installGraderTemplate must run before each Grade.main call.
 */
package marking;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fig.exec.Execution;
import testutil.Capture;

public class CommentAndGradeTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Parent folders are made first so that files in nested folders can be written; the file is
   * returned so the call can sit inside an option argument.
   */
  static File write(File f, String text) throws Exception
  {
    f.getParentFile().mkdirs();
    Files.writeString(f.toPath(), text);
    return f;
  }

  static String read(File f) throws Exception { return Files.readString(f.toPath()); }

  /** Grade compiles the grading scheme into the template at the path that it names. */
  void installGraderTemplate() throws Exception
  {
    // The path is absolute and lies outside the temporary folder, so it outlives the test;
    // REPLACE_EXISTING lets each run overwrite the previous copy.
    File template = new File("/Users/instructor/code/legacy-code/src-scratch/marking/GraderExample.java");
    template.getParentFile().mkdirs();
    try (InputStream in = getClass().getResourceAsStream("/marking/GraderExample.java.template"))
    {
      Files.copy(in, template.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  @Test public void commentsEnteredOnStdinAreGradedAndTypeset() throws Exception
  {
    File sids = write(tmp.newFile("student-ids.txt"), "11111111\n22222222\n");
    File folder = new File(tmp.getRoot(), "hw1");
    // The expected files below show the outcome of this script: the repeated description "Wrong
    // sign" yields one comment c1, 11111111 gets c0 and c1 with their notes, "s222" selects
    // 22222222, "s999" adds nothing, and "x" ends the session.
    String input = String.join("\n",
        "s", "q1", "n Missing units", "forgot units",
        "q2", "n Wrong sign", "z", "n Wrong sign", "see line 3",
        "s999", "s222", "q1", "c1", "", "c0", "", "c0", "", "x") + "\n";
    Capture.out(input, () -> Comment.main(new String[] {"-sidFile", sids.getPath(), "-assignmentFolder", folder.getPath()}));
    // A blank line follows each header, and rows are keyed by comment id and by student id with an
    // "s" prefix.
    assertEquals("comment-id,question-id,description\n\nc0,q1,Missing units\nc1,q2,Wrong sign",
        read(new File(folder, "comment-descriptions.csv")).trim());
    assertEquals("student-id,comment-id,notes\n\ns11111111,c0,forgot units\ns11111111,c1,see line 3\ns22222222,c0,",
        read(new File(folder, "student-comments.csv")).trim());

    installGraderTemplate();
    // Each comment variable counts as 1 when the student has it. 11111111 has c0 and c1, so q1 =
    // max(0, 5 - 3) = 2, q2 = 4 - 1 = 3 and the total is 5. 22222222 has only c0, so q1 = 2, q2 =
    // 4 and the total is 6.
    File scheme = write(tmp.newFile("scheme.txt"), "q1 = max(0, 5 - 3*c0);\nq2 = 4 - c1;\n\ntotal = q1 + q2;\n");
    File macros = write(tmp.newFile("macros.tex"), "\\newcommand{\\R}{\\mathbb{R}}\n");
    File latexTemplate = write(tmp.newFile("template.tex"),
        "\\documentclass{article}\n\\input{macros}\n\\begin{document}\n$template:title\n$template:sid\n$template:grade\n$template:comments\n\\end{document}\n");
    Grade.main(new String[] {"-sidFile", sids.getPath(), "-assignmentFolder", folder.getPath(), "-gradingScheme", scheme.getPath(),
        "-latexLibraries", macros.getPath(), "-latexTemplate", latexTemplate.getPath()});

    String grades = read(new File(Execution.getFile("grades.csv")));
    assertTrue(grades, grades.contains("s11111111,2.0,3.0,5.0"));
    assertTrue(grades, grades.contains("s22222222,2.0,4.0,6.0"));
    String tex = read(new File(Execution.getFile("latex/22222222.tex")));
    // The title is rendered from the folder name hw1 as "Hw 1", followed by the student id without
    // its "s" prefix.
    assertTrue(tex, tex.contains("Hw 1\n22222222\n"));
    assertTrue(tex, tex.contains("\\item[c0:]\nMissing units\n"));
    // Question 2 has no comment for 22222222, so its section holds the "Good work!" text.
    assertTrue(tex, tex.contains("\\subsection*{Question 2}\nGood work!"));
    // The macros library is copied next to the generated .tex files, and the existing .pdf shows
    // that the file was compiled.
    assertTrue(new File(Execution.getFile("latex/macros.tex")).exists());
    assertTrue(new File(Execution.getFile("latex/22222222.pdf")).exists());
  }

  @Test public void nextStudentFollowsTheChosenOneAndMeansSurviveALastStudentWithoutComments() throws Exception
  {
    File sids = write(tmp.newFile("student-ids.txt"), "11111111\n22222222\n33333333\n");
    File folder = new File(tmp.getRoot(), "hw2");
    // "s111" selects 11111111 and "s" then moves to the next student, so the comment entered with
    // an empty note is recorded for 22222222.
    String input = String.join("\n", "s111", "s", "q1", "n Late", "", "x") + "\n";
    Capture.out(input, () -> Comment.main(new String[] {"-sidFile", sids.getPath(), "-assignmentFolder", folder.getPath()}));
    assertEquals("student-id,comment-id,notes\n\ns22222222,c0,", read(new File(folder, "student-comments.csv")).trim());

    installGraderTemplate();
    // Only 22222222 has a comment row, and its q1 is 5 - 1 = 4. The rows of the other students
    // stay empty, and the final line has an empty id cell with the mean 4.0 for q1 and total,
    // taken over the one graded student.
    File scheme = write(tmp.newFile("scheme.txt"), "q1 = 5 - c0;\n\ntotal = q1;\n");
    File latexTemplate = write(tmp.newFile("template.tex"), "$template:sid\n$template:comments\n");
    Grade.main(new String[] {"-sidFile", sids.getPath(), "-assignmentFolder", folder.getPath(), "-gradingScheme", scheme.getPath(),
        "-latexLibraries", latexTemplate.getPath(), "-latexTemplate", latexTemplate.getPath()});
    String grades = read(new File(Execution.getFile("grades.csv")));
    assertTrue(grades, grades.contains("\ns33333333,,\n,4.0,4.0"));
  }
}
