package gep.comparisons;

import fig.prob.Dirichlet;

import java.io.File;
import java.util.Arrays;
import java.util.Random;

import nuts.io.IO;
import nuts.util.MathUtils;

/**
 * A true model for synthetic data: a continuous-time Markov chain on hidden states (rate matrix
 * transitionRates) and, for each hidden state, a distribution over observations (emiPrs).
 */
public class TargetModel {
  public final double[][] transitionRates;
  public final double[][] emiPrs;

  public TargetModel(double[][] transitionRates, double[][] emiPrs) {
    this.transitionRates = transitionRates;
    this.emiPrs = emiPrs;
  }

  /**
   * Every pair of states has rate smallRate; a fraction transitionDensity of them has rate
   * smallRate + largeSmallRateDiff instead. Emission rows are uniform draws from the simplex.
   */
  public static TargetModel randomTargetType1(Random rand, int nStates, int obsSize,
      double transitionDensity, double smallRate, double largeSmallRateDiff) {
    double[][] rates = new double[nStates][nStates];
    for (int i = 0; i < nStates; i++)
      for (int j = 0; j < nStates; j++)
        if (i != j) {
          rates[i][j] = smallRate + (rand.nextDouble() < transitionDensity ? largeSmallRateDiff : 0.0);
          rates[i][i] -= rates[i][j];
        }
    double[] ones = new double[obsSize];
    Arrays.fill(ones, 1.0);
    double[][] emiPrs = new double[nStates][];
    for (int i = 0; i < nStates; i++)
      emiPrs[i] = Dirichlet.sample(rand, ones);
    return new TargetModel(rates, emiPrs);
  }

  public void save(File f) {
    IO.writeToDisk(f, "transitionRates\n" + MathUtils.toString(transitionRates) + "emiPrs\n" + MathUtils.toString(emiPrs));
  }
}
