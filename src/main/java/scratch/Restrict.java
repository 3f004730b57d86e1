/*
 * A Runnable whose run method does nothing.
 */
package scratch;

public class Restrict implements Runnable
{

  @Override
  public void run()
  {
    
    
  }
  
}
