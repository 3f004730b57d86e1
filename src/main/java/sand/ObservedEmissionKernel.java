package sand;

/**
 * Represents a likelihood of an observation given each current state.
 *
 */
public interface ObservedEmissionKernel  {

  /**
   * @return the number of states represented by the likelihood vector. Does
   * not need to match the number of states in the parent model.
   */
  int nStates();

  /**
   * @return the probability of the underlying observation having come from the state <code>state</code>.
   * <code>state</code> must be in the range <code>[0,nStates())</code>.
   */
  double pr(int state);

}
