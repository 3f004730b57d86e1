package conifer.evol;

public enum EvolutionaryModel {
  /**
   * One rate matrix for all sites.
   */
  SIMPLE_SUBSTITUTION {
    @Override
    public SimpleSubstitutionLikelihoodModel instantiateParameters(EvolutionaryOptions options,
                                                                   double[][] rateMatrix) {
      return new SimpleSubstitutionLikelihoodModel(
          rateMatrix == null ? SimpleSubstitutionLikelihoodModel.defaultRateMatrix(options.sequenceType) : rateMatrix,
          options);
    }
  };

  /**
   * @param rateMatrix the model's rate matrix, or null for the default one of the sequence type
   */
  public abstract SimpleSubstitutionLikelihoodModel instantiateParameters(EvolutionaryOptions options,
                                                                          double[][] rateMatrix);
}
