/*
 * Declares an empty public class, with no members at all.
 */
package scratch;

public class Temp2 {
  
}
