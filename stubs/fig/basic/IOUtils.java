// Replacement for outside code (fig library): opening files. The plain forms throw IOException,
// the Hard forms rethrow it unchecked, the Easy forms return null.
package fig.basic;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class IOUtils {
  public static BufferedReader openIn(String path) throws IOException { return openIn(new File(path)); }

  public static BufferedReader openIn(File file) throws IOException {
    return new BufferedReader(new InputStreamReader(new FileInputStream(file), CharEncUtils.getCharEncoding()));
  }

  public static BufferedReader openInHard(String path) {
    try { return openIn(path); } catch (IOException e) { throw new UncheckedIOException(e); }
  }

  private static PrintWriter openOut(File file, boolean append) throws IOException {
    return new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, append), CharEncUtils.getCharEncoding()));
  }

  public static PrintWriter openOut(String path) throws IOException { return openOut(new File(path), false); }
  public static PrintWriter openOut(File file) throws IOException { return openOut(file, false); }

  public static PrintWriter openOutHard(String path) { return openOutHard(new File(path)); }

  public static PrintWriter openOutHard(File file) {
    try { return openOut(file, false); } catch (IOException e) { throw new UncheckedIOException(e); }
  }

  public static PrintWriter openOutEasy(String path) { return openOutEasy(new File(path)); }

  public static PrintWriter openOutEasy(File file) {
    try { return openOut(file, false); } catch (IOException e) { return null; }
  }

  public static PrintWriter openOutAppendHard(File file) {
    try { return openOut(file, true); } catch (IOException e) { throw new UncheckedIOException(e); }
  }

  public static PrintWriter openOutAppendEasy(File file) {
    try { return openOut(file, true); } catch (IOException e) { return null; }
  }

  public static ObjectOutputStream openBinOut(String path) throws IOException { return openBinOut(new File(path)); }

  private static ObjectOutputStream openBinOut(File file) throws IOException {
    return new ObjectOutputStream(new FileOutputStream(file));
  }

  public static ObjectOutputStream openBinOutEasy(File file) {
    try { return openBinOut(file); } catch (IOException e) { return null; }
  }

  public static ObjectInputStream openBinIn(String path) throws IOException { return openBinIn(new File(path)); }

  public static ObjectInputStream openBinIn(File file) throws IOException {
    return new ObjectInputStream(new FileInputStream(file));
  }

  public static void closeEasy(Closeable c) {
    try { if (c != null) c.close(); } catch (IOException e) { }
  }

  public static boolean createSymLink(String target, String linkPath) {
    try {
      Files.deleteIfExists(Paths.get(linkPath));
      Files.createSymbolicLink(Paths.get(linkPath), Paths.get(target));
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
