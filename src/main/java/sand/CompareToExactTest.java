/*
 * Provides a main entry point that does nothing and prints nothing.
 */
package sand;

public class CompareToExactTest {

  public static void main(String[] args) {
  }
  
}
