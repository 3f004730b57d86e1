// Replacement for outside code (fig library): runs a program in a fresh execution directory
// state/execs/<N>.exec after setting its options from the command line (see fig.basic.OptionsParser).
package fig.exec;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import fig.basic.IOUtils;
import fig.basic.OptionsParser;

public class Execution {
  public static boolean create = true;
  public static boolean monitor = false;
  public static boolean makeThunk = false;
  public static boolean useStandardExecPoolDirStrategy = false;

  private static String execDir = null;

  public static void run(String[] args, Object mainObj, Object... prefixAndHolderPairs) {
    Object[] pairs = new Object[prefixAndHolderPairs.length + 2];
    pairs[0] = mainObj.getClass().getSimpleName();
    pairs[1] = mainObj;
    System.arraycopy(prefixAndHolderPairs, 0, pairs, 2, prefixAndHolderPairs.length);
    OptionsParser parser = new OptionsParser(pairs);
    if (!parser.doParse(args)) System.exit(1);
    if (create) {
      makeExecDir();
      try (PrintWriter out = IOUtils.openOut(getFile("options.map"))) {
        out.print(parser);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
    ((Runnable) mainObj).run();
  }

  private static synchronized void makeExecDir() {
    File pool = new File("state", "execs");
    pool.mkdirs();
    int n = 0;
    File dir;
    while (!(dir = new File(pool, n + ".exec")).mkdir()) {
      if (!dir.exists()) throw new RuntimeException("Cannot create " + dir);
      n++;
    }
    execDir = dir.getPath();
    System.out.println("Execution directory: " + execDir);
  }

  public static synchronized String getVirtualExecDir() {
    if (execDir == null) makeExecDir();
    return execDir;
  }

  public static String getFile(String name) {
    return new File(getVirtualExecDir(), name).getPath();
  }
}
