/*
 * Declares a real-valued objective over parameter vectors of length dimension().
 */
package nuts.maxent;

/** 
 * Function of the real vector of parameters to be minimized.
 *
 */
public interface Function {
  public int dimension (); // Domain dimension 
  
  /**
   * Returns the function value at points x within dom(f).
   */
  public double valueAt(double[] x);
}
