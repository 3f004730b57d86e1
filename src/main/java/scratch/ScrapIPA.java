/*
 * A class with no members.
 */
package scratch;

public class ScrapIPA
{
  
}
