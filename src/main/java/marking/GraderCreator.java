/*
 * Compiles a grading scheme into a Grader at run time. createGrader parses name=expression lines
 * and fills a Java source template with one double variable per comment id and one scored question
 * per line. It compiles that source in memory with CharSequenceCompiler under fresh package and
 * class names, then instantiates the result.
 */
package marking;

import fig.basic.Pair;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;

import javaxtools.compiler.CharSequenceCompiler;
import javaxtools.compiler.CharSequenceCompilerException;

import nuts.io.IO;
import nuts.util.CollUtils;

public class GraderCreator {
  private final static File template = new File("/Users/instructor/code/legacy-code/src-scratch/marking/GraderExample.java");
  private int classNameSuffix = 0;
  private Random random = new Random();
  private CharSequenceCompiler<Grader> compiler = new CharSequenceCompiler<Grader>(this.getClass().getClassLoader(), Arrays.asList(new String[0]));

  /**
   * An underscore followed by a random long in hex, which keeps generated package and class names
   * apart between calls.
   */
  private String digits() { return '_'+Long.toHexString(random.nextLong()); }

  public Grader createGrader(File formulas, Set<String> commentIds) {
    DiagnosticCollector<JavaFileObject> errs = new DiagnosticCollector<JavaFileObject>();    
    try{
      List<Pair<String,String>> formulae = parseFormulae(IO.f2l(formulas));
      String packageName = "javaxtools.compiler.examples.plotter.runtime"+digits(); 
      String className = "Fx_"+(classNameSuffix++)+digits();
      String qName = packageName + '.' + className;
      String source = fillTemplate(packageName, className, formulae, commentIds);
      Class<Grader> compiledFunction = compiler.compile(qName, source, errs, Grader.class);
      return compiledFunction.newInstance();
    } catch(CharSequenceCompilerException e) {
        // On a compile error, prints the first diagnostic's message in English before rethrowing.
        System.out.println(errs.getDiagnostics().get(0).getMessage(new Locale("en")));
        System.err.println(e.getDiagnostics()); 
        throw new RuntimeException(e);
    } catch(Exception e) {
      throw new RuntimeException(e);
    } 
  }

  private List<Pair<String,String>> parseFormulae(List<String> lines) {
    List<Pair<String,String>> result = CollUtils.list();
    for(String line : lines) {
      if(!line.matches("^\\s*$")){
        String [] fields = line.split("[=]");
        // Each non-blank line needs exactly one =, so an expression cannot contain one; a line
        // with nothing after = is rejected as well.
        if(fields.length != 2) { throw new RuntimeException(); }
        result.add(Pair.makePair(fields[0], fields[1]));
      }
    }
    return result;
  }

  private String fillTemplate(String packageName, String className, List<Pair<String,String>> formulae, Set<String> commentIds) {
    StringBuilder result = new StringBuilder();
    for(String line : IO.i(template)) {
      if(!line.contains("$template")){
        result.append(line + "\n");
      } else if(line.contains("$template:package")) {
        result.append("package "+packageName+";\n");
      } else if(line.contains("$template:class")) {
        result.append("public class "+className+" implements Grader\n");
      } else if(line.contains("$template:R1")) {
        result.append(generateDeclarations(commentIds));
      } else if(line.contains("$template:R2")) { 
        result.append(generateFormulae(formulae));
      }
    }
    return result.toString();
  }

  private StringBuilder generateFormulae(List<Pair<String, String>> formulae) {
    StringBuilder result = new StringBuilder();
    for(Pair<String,String> formula : formulae) {
      // The expression is copied verbatim with no semicolon added, so a scheme line must end with
      // one, as in q1a=max(0, 5 - c1); the same text also goes inside a string literal as the
      // displayed formula, so it cannot contain double quotes.
      result.append("double "+formula.getFirst() + " = " + formula.getSecond() + "\n");
      result.append("result.add(new EvaluatedQuestion(\""+formula.getFirst()+"\", \""+formula.getSecond()+"\", "+formula.getFirst()+"));\n");
    }
    return result;
  }
  private StringBuilder generateDeclarations(Set<String> commentIds) { 
    StringBuilder result = new StringBuilder();
    for(String commentId : commentIds) { 
      // Each comment id becomes a local variable holding the student's count for it, which
      // indicatorsForSID sets to 1, so every comment id must be a valid Java name.
      result.append("double " + commentId + " = indicators.getCount(\"" + commentId + "\");\n");
    }
    return result;
  }
}
