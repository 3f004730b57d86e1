/*
 * Swaps System.out for a buffer and System.in for the given text while the body runs, restores
 * both in a finally block even when the body throws, and returns what was printed.
 */
package testutil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

/** Runs a program's code and returns what it printed on System.out, optionally feeding System.in. */
public class Capture
{
  public interface Body { void run() throws Exception; }

  public static String out(Body body) throws Exception { return out("", body); }

  /**
   * Synchronized on the class, so two captures cannot interleave their swaps of the global
   * streams.
   */
  public static synchronized String out(String stdin, Body body) throws Exception
  {
    PrintStream oldOut = System.out;
    InputStream oldIn = System.in;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Autoflush sends each println to the buffer as it happens.
    System.setOut(new PrintStream(bytes, true));
    System.setIn(new ByteArrayInputStream(stdin.getBytes()));
    try { body.run(); }
    finally { System.setOut(oldOut); System.setIn(oldIn); }
    return bytes.toString();
  }
}
