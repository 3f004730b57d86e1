// Replacement for outside code (fig library): indented logging to standard output.
package fig.basic;

public class LogInfo {
  private static int depth = 0;

  private static synchronized void print(Object o) {
    StringBuilder indent = new StringBuilder();
    for (int i = 0; i < depth; i++) indent.append("  ");
    for (String line : String.valueOf(o).split("\n", -1))
      System.out.println(indent + line);
  }

  public static void logs(Object o) { print(o); }
  public static void logsForce(Object o) { print(o); }
  public static void logss(Object o) { print(o); }
  public static void warning(Object o) { print("WARNING: " + o); }

  public static synchronized void track(String name) {
    print(name + " {");
    depth++;
  }

  public static void track(String name, boolean printAllLines) { track(name); }

  public static void track(String format, Object... args) { track(String.format(format, args)); }

  public static synchronized void end_track() {
    if (depth > 0) depth--;
    print("}");
  }
}
