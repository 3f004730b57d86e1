/*
 * A program whose main method does nothing.
 */
package scratch;

public class PrintTree
{
  public static void main(String [] args)
  {
  }
}
