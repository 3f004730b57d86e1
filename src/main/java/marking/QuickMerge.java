/*
 * Prints one line per student number from a roster CSV, paired with a clicker score looked up by
 * username in a clicker export; students without a match print null.
 */
package marking;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import nuts.io.IO;

public class QuickMerge {
  public static void main(String[] args) {
    List<String> ids = Lists.newArrayList();
    for(Map<String,String> fields : IO.iCSVMap("/Users/instructor/Documents/courses/stat302-fa2013-14/marking/temp.csv")) ids.add(fields.get("Student Number"));

    Map<String,String> clickers = Maps.newHashMap();
    for(Map<String,String> fields : IO.iCSVMap("/Users/instructor/Documents/courses/stat302-fa2013-14/marking/clickers.csv")){
      clickers.put(fields.get("Username"), clickerScore(fields.get("Total")));
    }

    for(String id : ids) {
      System.out.println(""+id+","+clickers.get(id));
    }
  }

  private static String clickerScore(String total) {
    // Example: a total of 20 gives 4 + 8/8 = 5.0, and any total of 12 or less gives 4.0.
    Double s = Double.parseDouble(total); 
    return ""+(4+Math.max(0, (s-12)/8.0));
  }
}
