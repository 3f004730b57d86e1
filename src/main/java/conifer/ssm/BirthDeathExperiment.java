package conifer.ssm;

/**
 * Continuous-time processes given by the total rate of leaving a state and the jump
 * probabilities of their embedded chain.
 */
public class BirthDeathExperiment {

  public static interface Process<S> {
    /** Total rate of leaving x. */
    public double holdRate(S x);
    /** Probability that the jump out of x goes to y. */
    public double transitionProbability(S x, S y);
  }
}
