/*
 * Passes args, this runnable, a string argument and Execution.class to IO.run; run prints one
 * line.
 */
package scratch;

import fig.exec.Execution;

import java.io.IOException;

import nuts.io.IO;

public class Test2 implements Runnable {

  public static void main(String[] args) throws IOException {
    IO.run(args, new Test2(), "asdf", Execution.class);
  }

  @Override
  public void run() {
    System.out.println("Success?");
  }
}
