/*
 * Turns the comment ids recorded for each student into grades and feedback documents for one
 * assignment folder. run loads the comment-description and student-comment CSVs and compiles the
 * grading scheme into a Grader through GraderCreator. For each student id it evaluates that grader
 * on the student's comment indicators, stores the scores in a table that ends with an averages
 * row, and fills a LaTeX template for the student. It then writes grades.csv and grades.html, runs
 * pdflatex on the per-student files, and, if publish is set, copies the PDFs to a web folder.
 * StudentComments and CommentDescriptions each keep an in-memory map that mirrors a CSV file they
 * only ever append to.
 */
package marking;

import fig.basic.IOUtils;
import fig.basic.LogInfo;
import fig.basic.Option;
import fig.basic.Pair;
import fig.exec.Execution;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import nuts.io.CSV;
import nuts.io.IO;
import nuts.lang.StringUtils;
import nuts.math.StatisticsMap;
import nuts.tui.Table;
import nuts.util.CollUtils;
import nuts.util.Counter;

public class Grade implements  Runnable {
  @Option(required=true) public File assignmentFolder;
  @Option public String sidFile = "student-ids.txt";
  /**
   * Path to a file of name=expression lines; it is copied into the execution folder and compiled
   * into a Grader.
   */
  @Option(required=true) public String gradingScheme;

  @Option public boolean publish = false;
  @Option public String publishFolder = "/Users/instructor/Documents/courses/stat547-fa2011/web/stat547-fa2011/comments";
  @Option public ArrayList<String> latexLibraries = new ArrayList<String>(Arrays.asList(new String[]{
      "/Users/instructor/w/stat547c-latex/files/basic-math-macros.tex",
      "/Users/instructor/w/stat547c-latex/files/typesetting-macros.tex"}));
  @Option public String latexTemplate = "/Users/instructor/w/stat547c-latex/files/grading-template.tex";

  public static void main(String[] args) { IO.run(args, new Grade()); }


  /**
   * Execution-folder subdirectory that holds the macro libraries and the per-student .tex and .pdf
   * files; run sets it first and createLatex then reads it.
   */
  private File latex = null;
  private List<String> template;
  /**
   * Display title built once in run and written into each student's title line.
   */
  private String cleanedName;

  @Override public void run() {
    //quick parse name
    cleanedName = ""+Character.toUpperCase(assignmentFolder.getName().charAt(0));
    {
      // Example: folder assignment3 gives A, then ssignment from the first pattern, a space, and 3
      // from the second, so the title is Assignment 3.
      String truncName = assignmentFolder.getName().substring(1);
      cleanedName += StringUtils.selectFirstRegex("^([^0-9]*).*$", truncName);
      cleanedName += " ";
      cleanedName += StringUtils.selectFirstRegex("^[^0-9]*([0-9]*)$", truncName);
    }

    CommentDescriptions cd = new CommentDescriptions(assignmentFolder);
    StudentComments sc = new StudentComments(assignmentFolder);
    Comment.AllStudents as = new Comment.AllStudents(new File(sidFile));

    Comment.backup(assignmentFolder);
    IO.cp(new File(gradingScheme), new File( Execution.getFile("grading-scheme.txt")));

    GraderCreator gc = new GraderCreator();
    // The grader is compiled against every known comment id, so each id becomes a variable that
    // the scheme's expressions can use.
    Grader grader = gc.createGrader(new File(gradingScheme), cd.allIds());
    StatisticsMap<String> sm = new StatisticsMap<String>();

    latex = new File(Execution.getFile("latex"));
    latex.mkdir();
    // The macro files are copied into the same folder where pdflatex later runs on the generated
    // files.
    for(String lib : latexLibraries){IO.cp(new File(lib), latex);}
    template = IO.f2l(new File(latexTemplate));

    //main loop: generate each student grade and comment section
    Table table = new Table();
    // Row 0 holds the headers, rows 1..n hold one student each in as.ids order, and row n+1 holds
    // the per-question averages.
    int r = 1;
    for(String sid : as.ids) {
      Counter<String> indics = sc.indicatorsForSID(sid);
      table.set(0, 0, "student-id");
      table.set(r, 0, sid);

      // A student with no comments keeps a row containing only the id, but gets no scores, no .tex
      // file and no entry in the statistics.
      if(indics.totalCount() == 0) { LogInfo.warning("Warning: no comment on "+sid+"... ignoring it in statistics and all output."); }
      else {
        List<EvaluatedQuestion> evaluatedQs = grader.evaluate(indics);
        createLatex(sid, evaluatedQs, cd, sc);

        for(int i=0; i < evaluatedQs.size(); ++i) {
          int c = i+1;
          EvaluatedQuestion eq = evaluatedQs.get(i);
          String qdescr = eq.questionIdentification;
          // Question columns are shared by all students, so each evaluation must list the same
          // questions in the same order; a different id in a column that already has a name aborts
          // the run.
          if(table.get(0, c) != null && !table.get(0,c).equals("") && !qdescr.equals(table.get(0, c))) { throw new RuntimeException(""+table.get(0, c)+" vs "+qdescr); }
          table.set(0, c, qdescr);
          table.set(r,c, eq.value);
          // The averages are rewritten after each student, so the final row ends up holding the
          // mean over every evaluated student; for example, scores 4 and 5 leave 4.5.
          sm.addValue(qdescr, eq.value);

          //add the average at the end...
          table.set(as.ids.size()+1,c, sm.mean(qdescr));
        }
      }
      ++r;
    }
    LogInfo.logs(table.toString());

    // write out
    IO.writeToDisk(new File( Execution.getFile("grades.csv")), table.toCSV(true));
    IO.writeToDisk(new File( Execution.getFile("grades.html")), table.toHTML(true));

    // generate pdfs
    List<File> latexFiles = CollUtils.list();
    for(File f : IO.ls(latex, "tex")){
      // Only files named by digits alone, which createLatex writes, are compiled; the copied macro
      // .tex files are skipped.
      if(f.getName().matches("^[0-9]+[.]tex$")) {
        // Each stdin line answers TeX's error prompt with x, which ends a failing run instead of
        // leaving it waiting for input; a bad exit code only produces a warning.
        IO.call(
            "pdflatex "+f.getName(), 
            "x\n" +
            "x\n" +
            "x\n" +
            "x\n" + 
            "x\n" + 
            "x\n",
            IO.ResultCodeBehavior.WARN, 10000L, latex);
        // Records the PDF path that pdflatex writes next to its source; for example, 12345.tex
        // gives 12345.pdf.
        latexFiles.add(new File(f.getParent(), f.getName().replaceAll("[.]tex$", ".pdf")));
      }
    }

    // publish
    if(publish) {
      File publishFolderFile = new File(publishFolder);
      if(!publishFolderFile.isDirectory()) { throw new RuntimeException("Should be a dir:"+publishFolderFile.getAbsolutePath()); }

      // Links assignmentFolder/marked to this execution's folder; any earlier file or link with
      // that name is renamed aside first.
      File symLink = new File(assignmentFolder, "marked");
      preventOverwrite(symLink);
      File srcSoftLink = new File(Execution.getVirtualExecDir());
      IOUtils.createSymLink(srcSoftLink.getAbsolutePath(), symLink.getAbsolutePath());
    
      File assignmentWebDest = new File(publishFolderFile, assignmentFolder.getName());
      // An existing published folder for this assignment is renamed rather than overwritten.
      preventOverwrite(assignmentWebDest);
      assignmentWebDest.mkdir();

      File htaccess = new File(assignmentWebDest, ".htaccess");
      PrintWriter pw = IOUtils.openOutHard(htaccess);
      // Hides the folder's directory listing and allows the PDFs to be fetched only from one
      // domain.
      pw.append(
        "IndexIgnore *\n" +
        "<FilesMatch \"^.*.pdf$\">\n" +
        "Order deny,allow\n" +
        "Deny from all\n" +
        "Allow from university.example\n"+
        "</FilesMatch>\n");
      pw.close();

      LogInfo.track("Copying files");
      for(File latexFile : latexFiles){
        LogInfo.logs("cp "+latexFile.getAbsolutePath()+" "+assignmentWebDest.getAbsolutePath());
        if(!assignmentWebDest.exists()) { 
          System.out.println("Error does not exists:"+assignmentWebDest.getAbsolutePath());
        }
        // One shell cp call is made per recorded PDF path.
        IO.call("cp "+latexFile.getAbsolutePath()+" "+assignmentWebDest);
      }
      LogInfo.end_track();
    }
  }

  public static Random rand = new Random();
  /**
   * Moves an existing f aside to a sibling whose name adds the current time in milliseconds and a
   * random long, such as marked-<millis>-<n>; it returns at once when f is absent and throws when
   * the new name is already taken.
   */
  public static void preventOverwrite(File f) {
    if(!f.exists()){ return; }
    String newName = f.getName()+"-"+System.currentTimeMillis()+"-"+rand.nextLong();
    File dest = new File(f.getParent(), newName);
    if(dest.exists()) {throw new RuntimeException();}
    f.renameTo(dest);
  }


  /**
   * Writes latex/<id>.tex for one student by copying the template line by line and replacing, in
   * full, any line that holds a placeholder: the title, the short id, a question/formula/value
   * table, or the comment sections.
   */
  private void createLatex(String sid, List<EvaluatedQuestion> evaluatedQs, CommentDescriptions cd, StudentComments sc) {
    Table grades = new Table();
    grades.set(0, 0, "Question");
    grades.set(0, 1, "Full formula");
    grades.set(0, 2, "Value");
    int c = 1;
    for(EvaluatedQuestion eq : evaluatedQs) {
      grades.set(c, 0, cleanQID(eq.questionIdentification));
      grades.set(c, 1, eq.formula);
      grades.set(c, 2, eq.value);
      ++c;
    }

    // Drops the first character of the id, so s12345 gives 12345 and the file name matches the
    // digits-only pattern used for pdflatex.
    String cleanedId = sid.substring(1, sid.length());
    PrintWriter out = IOUtils.openOutHard(new File(latex, cleanedId+".tex"));
    for(String line : template) {
      if(line.contains("$template:title")) { out.append(cleanedName+"\n"); }
      else if(line.contains("$template:sid")) { out.append(cleanedId+"\n"); }
      else if(line.contains("$template:grade")) { out.append(grades.toLatex()); }
      else if(line.contains("$template:comments")) { out.append(comments(sid, cd, sc)+'\n'); }
      else{ out.append(line + "\n"); }
    }
    out.close();
  }

  /**
   * Strips one leading q; for example, q1a gives 1a.
   */
  private String cleanQID(String qid) { return qid.replaceAll("^q", ""); }
  /**
   * Builds one unnumbered subsection per question, in sorted string order. Inside it, each comment
   * id of that question that the student has is listed with its description and the student's own
   * note. A question with none of them gets Good work!.
   */
  private String comments(String sid, CommentDescriptions cd, StudentComments sc) {
    StringBuilder result = new StringBuilder();
    for(String qid : cd.sortedQuestions()) {
      // Headings whose id contains ummary omit the Question prefix.
      result.append("\\subsection*{"+(cleanQID(qid).contains("ummary")?"":"Question ")+cleanQID(qid)+"}\n");

      StringBuilder sub = new StringBuilder();
      for(String cid : cd.sortedCIDs(qid)) {
        if(sc.isAssociated(sid, cid)) { 
          sub.append("\\item[" + cid + ":]\n");  
          sub.append(""+cd.getDescription(cid) + "\n");                   
          sub.append(sc.getSpecificComment(sid, cid)+"\n"); 
        }
      }
      if(sub.length() == 0) { result.append("Good work!\n"); }
      else {
        result.append(
          "\\begin{description}\n" + 
          sub.toString() + 
          "\\end{description}");
      }
    }
    return result.toString();
  }

  /**
   * Records which comment ids each student received, with one note per pair; it loads them from
   * the student-comments CSV, and add appends each new pair to that same file.
   */
  public static class StudentComments {
    public static final String SID="student-id";
    public static final String NOTE="notes";
    public PrintWriter fileOut;
    private final File directory;
    public Map<String, Map<String,String>> associations; //maps student ids to CID's and their notes

    public StudentComments(File directory) {
      this.directory = directory;
      // The writer is opened before load because load writes the header through it when the file
      // is empty.
      fileOut = IOUtils.openOutAppendHard(Comment.getSCFile(directory));
      load();
    }

    public String getSpecificComment(String sid, String cid) {
      return associations.get(sid).get(cid);
    }

    public boolean isAssociated(String sid, String cid) { 
      if(!associations.containsKey(sid)){ return false; }
      return associations.get(sid).containsKey(cid);
    }

    /**
     * Each comment the student has counts once, so totalCount equals the number of distinct
     * comments; an unknown student gets an empty counter.
     */
    public Counter<String> indicatorsForSID(String sid) {
      Counter<String> result = new Counter<String>();
      if(associations.containsKey(sid)) {
        for(String cid : associations.get(sid).keySet()) { 
          result.setCount(cid, 1);      
        }
      }
      return result;
    }

    /**
     * Returns false and writes nothing when the student already has this comment id. Otherwise it
     * stores the pair in memory, with a null note kept as empty, and appends a CSV row that is
     * flushed at once.
     */
    public boolean add(String sid, String cid, String note) {
      Map<String,String> currentMap = getCID2Note(sid); // map CID to Note
      if(currentMap.keySet().contains(cid)) { return false; }
      if(note == null) { note = ""; }
      currentMap.put(cid, note); // add CID-To-Note mapping
      fileOut.append("\n"+CSV.body(sid, cid, note));
      fileOut.flush();
      return true;
    }

    private Map<String,String> getCID2Note(String sid) {
      // Relies on CollUtils.getNoNull for the map kept under sid, which add and load then fill.
      return CollUtils.getNoNull(associations, sid, new HashMap<String,String>());
    }

    private void load() {
      associations = CollUtils.map();
      for(Map<String,String> line : IO.iCSVMap(Comment.getSCFile(directory))) {
        String sid = line.get(SID);
        String cid = line.get(CommentDescriptions.CID);
        String note = line.get(NOTE);
        // Each row must have a student id starting with s and a comment id starting with c,
        // otherwise loading stops with a RuntimeException; if a pair repeats, the last note wins.
        if(sid == null || sid.equals("") || sid.charAt(0) != 's') { throw new RuntimeException(); }
        if(cid == null || cid.equals("") || cid.charAt(0) != 'c') { throw new RuntimeException(); }
        if(note == null) { note = ""; }
        getCID2Note(sid).put(cid,note);
      }
      // A missing or blank file gets the header row first, so that rows appended later are read
      // under the right column names.
      if(isEmpty()) { createHeader(); }

    }

    private void createHeader() {
      fileOut.append(CSV.header(SID, CommentDescriptions.CID, NOTE)+"\n");
      fileOut.flush();
    }

    /**
     * True when the file is absent or contains only whitespace lines.
     */
    public boolean isEmpty(){
      if(!Comment.getSCFile(directory).exists()) { return true; }
      for(String line : IO.i(Comment.getSCFile(directory))) {
        if(!line.matches("^\\s*$")) { return false; }
      }
      return true;
    }
    public void close(){ fileOut.close(); }

  }



  /**
   * Catalogue of comment ids, each tied to one question id and a description; it loads them from
   * the comment-descriptions CSV, and add issues the next free id and appends a row.
   */
  public static class CommentDescriptions {
    public static final String CID="comment-id";
    public static final String QID="question-id";
    public static final String DESC="description";
    public PrintWriter fileOut;
    private final File directory;
    public Map<String, String> descriptions; //associates CID's to comment descriptions
    public Map<String, Map<String, String>> question2descriptions; // maps question to CID's and their descriptions


    public CommentDescriptions(File directory) {
      this.directory = directory;
      fileOut = IOUtils.openOutAppendHard(Comment.getCDFile(directory));
      load();
    }

    public String getDescription(String cid) {
      return descriptions.get(cid);
    }

    /**
     * Largest numeric suffix seen among comment ids, or -1 when there are none.
     */
    public int maxId = -1;

    public Set<String> allIds() { return descriptions.keySet(); } 

    private int peekNextId() { return maxId+1; }

    /**
     * Example: after loading c0 and c3, maxId is 3, so the new id is c4; with an empty file the
     * new id is c0.
     */
    public String add(String questionId, String description) {
      String newId = "c"+peekNextId();
      if(description == null) { description = ""; }
      _add(newId, questionId, description);
      fileOut.append("\n"+CSV.body(newId, questionId, description));
      fileOut.flush();
      return newId;
    }

    private void _add(String idStr, String qId, String descr) {
      // The text after the first character must be an integer, or parseInt throws
      // NumberFormatException.
      int curId =  Integer.parseInt(idStr.substring(1, idStr.length())); 
      maxId = Math.max(maxId, curId);
      descriptions.put(idStr, descr); // adds CID-to-description mapping

      // registers descriptions for each qID (i.e. C-to-D mapping for each qID)
      CollUtils.getNoNull(question2descriptions, qId, new HashMap<String,String>()).put(idStr, descr); 
    }

    private void load() {
      descriptions = CollUtils.map();
      question2descriptions = CollUtils.map();

      for(Map<String,String> line : IO.iCSVMap(Comment.getCDFile(directory))) {
        String cid = line.get(CID);
        String qid = line.get(QID);
        String desc = line.get(DESC);
        // Rows need a question id starting with q and a comment id starting with c; anything else
        // stops loading.
        if(qid == null || qid.equals("") || qid.charAt(0) != 'q') { throw new RuntimeException(); }
        if(cid == null || cid.equals("") || cid.charAt(0) != 'c') { throw new RuntimeException(); }
        if(desc == null) { desc = ""; }
        _add(cid, qid, desc);
      }

      if(isEmpty()) { createHeader(); }
    }

    private void createHeader() {
      fileOut.append(CSV.header(CID, QID, DESC)+"\n");
      fileOut.flush();
    }

    public boolean isEmpty(){
      if(!Comment.getCDFile(directory).exists()) { return true; }
      for(String line : IO.i(Comment.getCDFile(directory))) {
        if(!line.matches("^\\s*$")) { return false; }
      }
      return true;
    }
    public void close(){ fileOut.close(); }

    public boolean containsQuestionId(String qid) {
      return question2descriptions.keySet().contains(qid);
    }
    
    public Set<String> allQuestionId() { return question2descriptions.keySet(); }

    public boolean checkAssociated(String cur_qid, String cid) {
      if(!question2descriptions.containsKey(cur_qid)) { return false; } // if the question doesn't exist
      return question2descriptions.get(cur_qid).keySet().contains(cid); // if the C-to-D mapping already exists
    }
    public List<String> sortedQuestions(){
      // Question ids are sorted as strings, so q10 comes before q2.
      List<String> result = CollUtils.list(question2descriptions.keySet());
      Collections.sort(result);
      return result;
    }
    public List<String> sortedCIDs(String qid){
      List<String> result = CollUtils.list(question2descriptions.get(qid).keySet());
      Collections.sort(result);
      return result;
    }
    /**
     * Lists the question's comments as id-tab-description lines sorted by id; an unknown question
     * gives an empty string.
     */
    public String toString(String qid) {
      StringBuilder result = new StringBuilder();
      if(question2descriptions.containsKey(qid)) {
        List<Pair<String,String>> sorted = CollUtils.list();
        for(String cid : question2descriptions.get(qid).keySet()) { 
          sorted.add(Pair.makePair(cid, question2descriptions.get(qid).get(cid)));
        }
        Collections.sort(sorted, new Comparator<Pair<String,String>>(){
            @Override
            public int compare(Pair<String,String> first, Pair<String,String> second){
              return first.getFirst().compareTo(second.getFirst());
            }
          });

        for( Pair<String,String> item : sorted) {
          result.append(""+item.getFirst()+"\t"+item.getSecond()+"\n");
        }
      }
      return result.toString();
    }
  }


}
