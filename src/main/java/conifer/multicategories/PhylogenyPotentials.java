package conifer.multicategories;

/**
 * Parameters of a mixture of substitution processes: each site evolves under one category, drawn
 * from categoryPriors, with that category's rate matrix and root (stationary) distribution. An
 * observed character is replaced by a uniformly random one with probability
 * observationErrorProbability.
 */
public class PhylogenyPotentials {
  public final double[] categoryPriors;
  public final double[][][] rateMatrices;
  public final double[][] stationaryDistributions;
  public final double observationErrorProbability;

  public PhylogenyPotentials(double[] categoryPriors, double[][][] rateMatrices,
                             double[][] stationaryDistributions, double observationErrorPr) {
    this.categoryPriors = categoryPriors;
    this.rateMatrices = rateMatrices;
    this.stationaryDistributions = stationaryDistributions;
    this.observationErrorProbability = observationErrorPr;
  }
}
