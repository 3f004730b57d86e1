/*
 * Scans the LaTeX files named on the command line for macro definitions and prints a sortable HTML
 * table of them. Each matching line becomes a Macro built from the regex groups. Its row is
 * flagged if the name was already seen. Rows are held in a sorted set and printed after every file
 * is read, then the closing tag.
 */
package scratch;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

import nuts.io.IO;
import nuts.lang.StringUtils;

public class ParseMacros
{

  /**
   * Regex text matching one literal backslash.
   */
  public static final String bs = "\\\\";
  /**
   * Groups in order: the command (def, newcommand or DeclareMathOperator, with an optional star);
   * the name, with optional braces; an optional [n] argument count; the definition, from a brace
   * up to any %; and an optional % comment.
   */
  public static final Pattern newcommand = Pattern.compile(".*"+bs+"(def|newcommand|DeclareMathOperator)[*]?[{]?"+bs+"([0-9A-Za-z]+)[}]?(\\[[0-9]+\\])?([{][^%]+)([%].*)?$");
  
  public static void main(String [] args)
  {
    Set<String> names = new HashSet<String>();
    
    System.out.println("<script src=\"sorttable.js\"></script>");
    System.out.println("<style type=\"text/css\"> th, td {  padding: 3px !important;}/* Sortable tables */table.sortable thead {    background-color:#eee;    color:#666666;    font-weight: bold;    cursor: default;}</style>");
    System.out.println("<table class=\"sortable\">");
    System.out.println("<tr><th>Name</th><th>Comments</th><th>Type</th><th>#Args</th><th>Definition</th><th>Source file</th><th>Line#</th><th>Duplicate?</th></tr>");
    // Rows sort as strings and each begins with the name cell, so the table comes out ordered by
    // macro name.
    SortedSet<String> sorted = new TreeSet<String>();
    for (String arg : args)
    {
      // Restarts at 1 for every file, matching editor line numbers.
      int lineNumber = 1;
      for (String line : IO.i(arg))
      {
        if (newcommand.matcher(line).matches())
        {
          String cur = "<tr>";
          Macro current = new Macro(StringUtils.multiSelectFirstRegex(newcommand,line),arg,lineNumber);
          // Only names from earlier lines or files count, so the first definition shows no and
          // each later one YES.
          boolean duplicate = names.contains(current.name);
          cur += current.toString()+ "<td>"+ (duplicate ? "YES" : "no") +"</td>";
          cur += "</tr>";
          
          
          names.add(current.name);
          sorted.add(cur);
        }
        lineNumber++;
      }
    }
    for (String s : sorted)
      System.out.println(s);
    System.out.println("</table>");
  }
  
  public static class Macro
  {
    public final String type;
    public final String name;
    public final String nArgs;
    public final String defn;
    public final String comments;
    public final String sourceFile;
    public final String lineNumber;
    public Macro(List<String> parsed, String file, int line)
    {
      type = parsed.get(0);
      name = parsed.get(1);
      // "[2]" becomes "2"; a definition without a count gets "0".
      nArgs = parsed.get(2) == null ? "0" : parsed.get(2).replaceAll("\\]","").replaceAll("\\[","");
      String rawDef = parsed.get(3).replaceAll("\\s*$","");
      try {
        // Unequal brace counts mean the definition continues past this line, so "..." is appended;
        // any failure while counting leaves the text unchanged.
        if (StringUtils.selectRegex("([{])",rawDef).size() != StringUtils.selectRegex("([}])",rawDef).size())
          rawDef += "...";
      } catch (Exception e) {}
      defn = rawDef;
      String rawComments = parsed.get(4);
      // Drops the leading % and the spaces after it.
      comments = rawComments == null ? "" : rawComments.replaceFirst("[%]\\s*","");
      sourceFile = file;
      lineNumber = "" + line;
    }
    
    @Override
    public String toString()
    {
      return "<td>" +  name + "</td><td>"+comments+"</td><td>" + type + "</td><td>" + nArgs + "</td><td>" + defn
          + "</td><td>" + sourceFile + "</td><td>" + lineNumber + "</td>";
    }
  }
}
