/*
 * Prints each student number from a combined grades file beside that student's value in the
 * normalized column of an exec's grades.csv, or null when there is none.
 */
package marking;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import nuts.io.IO;

public class QuickMerge2 {
  public static void main(String[] args) {
    List<String> ids = Lists.newArrayList();
    for(Map<String,String> fields : IO.iCSVMap("/Users/instructor/Documents/courses/stat547-fa2013-14/marking/ALL_GRADES.csv")) ids.add(fields.get("Student Number"));

    Map<String,String> clickers = Maps.newHashMap();
    for(Map<String,String> fields : IO.iCSVMap("/Users/instructor/Documents/courses/stat547-fa2013-14/marking/state/execs/31.exec/grades.csv")) try{
      // Removes every s so that ids such as s12345 match the bare student numbers; a row that
      // throws prints BAD and is skipped.
      clickers.put(fields.get("student-id").replace("s", ""), fields.get("normalized "));
    }catch(Exception e){ System.err.println("BAD"); }

    for(String id : ids) {
      System.out.println(""+id+","+clickers.get(id));
    }
  }
}
