/*
 * Maps a parameter vector to its moment vector of the same type.
 */
package galvavia.measurefacto;

public interface ExponentialFamily<M> {
  M moments(M parameters);
}
