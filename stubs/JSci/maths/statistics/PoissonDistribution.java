// Replacement for outside code (JSci): Poisson distribution; the tree only constructs it.
package JSci.maths.statistics;

public class PoissonDistribution {
  private final double mean;

  public PoissonDistribution(double mean) {
    this.mean = mean;
  }
}
