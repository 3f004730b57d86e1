package pty.smc.models;

import java.io.Serializable;

import ma.RateMatrixLoader;

import nuts.math.RateMtxUtils;

/**
 * A continuous-time Markov chain of the characters at each site.
 */
public interface CTMC {
  public int nSites();

  public double[] getInitialDistribution(int site);

  /**
   * [from][to] probabilities of a change over a branch of the given length.
   */
  public double[][] getTransitionPr(int site, double branchLength);

  /**
   * The same rate matrix at every site, started from its stationary distribution.
   */
  public static class SimpleCTMC implements CTMC, Serializable {
    private static final long serialVersionUID = 1L;

    private final double[][] rateMatrix;
    private final double[] stationary;
    private final int nSites;

    public SimpleCTMC(double[][] rateMatrix, int nSites) {
      this.rateMatrix = rateMatrix;
      this.stationary = RateMtxUtils.getStationaryDistribution(rateMatrix);
      this.nSites = nSites;
    }

    /**
     * Kimura two-parameter chain over A, C, G, T.
     */
    public static SimpleCTMC dnaCTMC(int nSites) {
      return new SimpleCTMC(RateMatrixLoader.k2p(), nSites);
    }

    @Override
    public int nSites() {
      return nSites;
    }

    @Override
    public double[] getInitialDistribution(int site) {
      return stationary;
    }

    @Override
    public double[][] getTransitionPr(int site, double branchLength) {
      return RateMtxUtils.marginalTransitionMtx(rateMatrix, branchLength);
    }
  }
}
