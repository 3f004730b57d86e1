/*
 * Settings for fitReversibleModel: the L2 penalty weight and the L-BFGS tolerance.
 */
package conifer.ml;

import fig.basic.Option;

public class OptimizationOptions {
  @Option(gloss = "Weight of the L2 penalty on the feature weights")
  public double regularizationStrength = 1.0;
  @Option(gloss = "Convergence tolerance of the L-BFGS optimizer")
  public double tolerance = 1e-6;
}
