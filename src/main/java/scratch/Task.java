/*
 * Declares a generic interface whose one method, execute, returns a T.
 */
package scratch;

public interface Task<T> {
  public T execute();
}
