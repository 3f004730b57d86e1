/*
 * Runs an interactive console session that links comments to students question by question. It
 * loads student ids and builds unique prefix shortcuts for them, backs up the two assignment CSV
 * files, and indexes the students' PDFs. It then loops on a prompt. 's' selects a student and
 * opens their PDF, 'q' sets the current question, 'c' or 'n' attach an existing or new comment
 * after asking for a note, and 'x' ends the loop and closes the files. Each typed line is appended
 * to inputs.txt so the session can be replayed.
 */
package marking;

import fig.basic.IOUtils;
import fig.basic.LogInfo;
import fig.basic.Option;
import fig.basic.Pair;
import fig.basic.StrUtils;
import fig.exec.Execution;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuts.io.IO;
import nuts.lang.StringUtils;
import nuts.tui.Utils;
import nuts.util.CollUtils;

public class Comment implements Runnable {
  /**
   * Text file with one numeric student id per line; blank lines are ignored.
   */
  @Option public String sidFile = "student-ids.txt";
  @Option(required=true) public String assignmentFolder;
  // will take folder/student-comments.csv
  // and   folder/comment-descriptions.csv

  public static void main(String[] args) {
    IO.run(args, new Comment());
  }

  public static File getSCFile(File assignmentFolder) {
    return new File(assignmentFolder, "student-comments.csv");
  }

  public static File getCDFile(File assignmentFolder) {
    return new File(assignmentFolder, "comment-descriptions.csv");
  }
  
  /**
   * Copies whichever of the two CSV files exist into the execution directory with a .bu suffix,
   * before the session changes them.
   */
  public static void backup(File assignmentFolder) {
    File scFile = getSCFile(assignmentFolder);
    File cdFile = getCDFile(assignmentFolder);

    // Backup
    
    if (cdFile.exists()) {
      IO.cp(cdFile, new File(Execution.getFile("comment-descriptions.csv.bu")));
    }

    if (scFile.exists()) {
      IO.cp(scFile, new File(Execution.getFile("student-comments.csv.bu")));
    }
  }

  public void run() {
    AllStudents as = new AllStudents(new File(sidFile));

    File directory = new File(assignmentFolder);
    File studentFiles = new File(directory, "student-files");
    
    // student-files is only created together with a missing assignment folder; an existing folder
    // is left as is.
    if (!directory.exists()) {
      directory.mkdir();
      studentFiles.mkdir();
    }

    backup(directory);

    // Every answer is flushed right away, so the log survives a crash of the session.
    PrintWriter inputlogs = IOUtils.openOutHard(Execution.getFile("inputs.txt"));

    Grade.CommentDescriptions commentDescriptions = new Grade.CommentDescriptions(directory);
    Grade.StudentComments studentComments = new Grade.StudentComments(directory);

    String cur_sid = "";
    String cur_qid = "";
    // Must run after AllStudents is built, because it compares the PDF names against the loaded
    // ids.
    as.searchAssignmentFiles(studentFiles);
    while (true) {
      try {
        String cmd = Utils.prompt("  [s|q|c|n|x] ");
        inputlogs.append(cmd + "\n");
        inputlogs.flush();

        if (cmd.length() > 0 && cmd.charAt(0) == 'x')
          break;

        if(cmd.length() == 0) {
          LogInfo.logs("Unknown command, should start by [s|x|q|c|n|x]");
          continue;
        }

        if (cmd.charAt(0) == 's') {
          if (cmd.length() == 1) {
            // A bare "s" takes the next student in sorted order, wrapping around at the end.
            cur_sid = as.popCurrent();
          } else {
            // The whole command, including its leading 's', must equal a shortcut key such as
            // "s1234".
            if (!as.isValidShortcut(cmd)) {
              LogInfo.logs("Student id not recognized. Potential choices are:" + as.map.keySet());
              continue;
            }
            cur_sid = as.getFullStudentID(cmd);
            // Moves the cursor past this student, so that a later bare "s" continues with the next
            // one.
            as.setCurrent(cur_sid);
          }
          
          as.open(cur_sid);
          LogInfo.logs("Student id set to: " + cur_sid);

        } else if (cmd.charAt(0) == 'q') {
          // The full command, 'q' included, is the question id, e.g. "q3".
          if (!commentDescriptions.containsQuestionId(cmd)) {
            LogInfo.logs("New question id: " + cmd + " (existing:" + commentDescriptions.allQuestionId() + ")");
          } else {
            LogInfo.logs("Question id set to existing qid: " + cmd);
            LogInfo.track("Existing comments: ", true);
            LogInfo.logs(commentDescriptions.toString(cmd));
            LogInfo.end_track();
          }

          cur_qid = cmd;
        } else if (cmd.charAt(0) == 'c' || cmd.charAt(0) == 'n') {

          if (cur_qid.equals("") || cur_sid.equals("")) {
            LogInfo.logs("Need to first set a question and student");
            continue;
          }

          String note = Utils.prompt("  Optional notes (or z) ");
          inputlogs.append(note + "\n");
          inputlogs.flush();

          if ("z".equals(note)) {
            LogInfo.logs("Association cancelled");
            continue;
          }

          boolean isNew = cmd.charAt(0) == 'n';

          String cid = null;
          if (isNew) {
            // The description is whatever follows 'n' and any spaces: "n  missing units" gives
            // "missing units".
            String desc = StringUtils.selectFirstRegex("^n\\s*(.*)$", cmd);
            cid = commentDescriptions.add(cur_qid, desc);
          } else {
            // For 'c' the whole command, e.g. "c4", is the comment id, and it must already belong
            // to the current question.
            cid = cmd;
            if (!commentDescriptions.checkAssociated(cur_qid, cid)) {
              LogInfo.logs("Comment " + cid + " is not associated with question " + cur_qid);
              continue;
            }
          }
          boolean addResult = studentComments.add(cur_sid, cid, note);
          if (!addResult) {
            LogInfo.logs("Warning: command not processed because this association already existed.");
            continue;
          }

          LogInfo.logs("" + cid + " added to " + cur_sid);

        } else {
          LogInfo.logs("Unknown command, should start by [s|x|q|c|n|x]");
        }
      } catch (Exception e) {
        e.printStackTrace();
        LogInfo.warning("Error: " + e + "\nRetry...");
      }
    } // while(true)
    
    // Reached only through 'x'; the comment files are closed only here.
    inputlogs.close();
    studentComments.close();
    commentDescriptions.close();
  }

  /**
   * Holds the shortcut-to-id map, the sorted full ids (each prefixed with "s"), the PDF found for
   * each id, and a cyclic cursor for stepping through students.
   */
  public static class AllStudents {
    public Map<String, String> map;
    public Map<String, File> fullSID2File;
    public List<String> ids;

    /**
     * Index of the student that the next popCurrent returns.
     */
    private int current = 0;

    /**
     * Points the cursor at the entry after sid, wrapping around: with 3 ids and sid at index 2,
     * current becomes 0. An unknown sid throws.
     */
    public void setCurrent(String sid) {
      current = ids.indexOf(sid);
      if(current == -1)
        throw new RuntimeException();
      current = (current + 1) % ids.size();
    }

    /**
     * Returns the entry at the cursor, then advances it, resetting to 0 after the last one. With
     * no ids, get(0) throws.
     */
    public String popCurrent() {
      int result = current;
      current++;
      if (current == ids.size()) {
        LogInfo.logs("Going back to first student!");
        current = 0;
      }
      return ids.get(result);
    }

    public void open(String sid) {
      File f = fullSID2File.get(sid);
      // Hands the PDF path to the shell "open" command.
      if (f != null)
        IO.call("open " + f.getAbsolutePath());
      else
        LogInfo.logs("Assignment file not found.");
    }

    /**
     * Each PDF's base name gets an "s" prefix to form a key, so 12345678.pdf maps to s12345678. A
     * warning is logged for files that match no id and for ids that have no file.
     */
    private void searchAssignmentFiles(File studentFiles) {
      fullSID2File = CollUtils.map();
      
      Set<String> fileNames = CollUtils.set();
      for(File f : IO.ls(studentFiles, "pdf")) {
        String name = IO.nameWithoutExtension(f);
        fileNames.add("s" + name);
        fullSID2File.put("s" + name, f);
      }
      
      Set<String> fileNamesCopy = CollUtils.set(fileNames); 
      
      fileNames.removeAll(CollUtils.set(ids));

      if(fileNames.size() > 0){
        LogInfo.warning("Unrecognized student id files: " + StrUtils.join(fileNames, ", "));
      }
      
      // Other direction
      fileNames = fileNamesCopy;
      
      Set<String> studentidset = CollUtils.set(ids);
      
      studentidset.removeAll(fileNamesCopy);
      
      if(studentidset.size() > 0){
        LogInfo.warning("Students did not have corresponding file: " + StrUtils.join(studentidset, ", "));
      }
    }

    public boolean isValidShortcut(String shortCut) {
      return map.containsKey(shortCut);
    }

    public String getFullStudentID(String shortCut) {
      return map.get(shortCut);
    }

    public AllStudents(File sidFile) {
      List<String> ids = IO.f2l(sidFile);
      // findShort returns the smallest length, from 2 up, at which prefixes are unique; one more
      // digit is then added. Ids 12345 and 12399 collide at lengths 2 and 3 and separate at 4, so
      // the shortcuts use 5 digits.
      int shortLen = 1 + findShort(ids, 2).getFirst();
      map = findShort(ids, shortLen).getSecond();

      Set<String> allSIDs = CollUtils.set();
      for (String value : map.values()) {
        if (allSIDs.contains(value))
          throw new RuntimeException();
        allSIDs.add(value);
      }
      // ids comes from the map values, so blank lines from the file are dropped.
      this.ids = CollUtils.list(allSIDs);
      Collections.sort(this.ids);
    }
  }

  /**
   * Returns the first prefix length, starting at len, that gives every id a distinct shortcut,
   * together with the map from "s"+prefix to "s"+id. Ids containing non-digits, or shorter than
   * the length being tried, throw.
   */
  public static Pair<Integer, Map<String, String>> findShort(List<String> ids, int len) {
    Map<String, String> result = CollUtils.map();
    for(String id : ids) {
      id = id.replaceAll("\\s+", "");

      if(id.equals(""))
        continue;

      if (!id.matches("[0-9]+"))
        throw new RuntimeException();

      if (id.length() < len)
        throw new RuntimeException();

      String shortCut = "s" + id.substring(0, len);

      if (result.containsKey(shortCut)) {
        // At the first collision the whole scan starts over with a prefix one digit longer.
        return findShort(ids, len + 1);
      } else {
        result.put(shortCut, "s" + id);
      }
    }
    return Pair.makePair(len, result);
  }

}
