package pedi.pheno;

import galvavia.factor.multihmm.MultiInputHMM;

import java.util.Random;

import nuts.lang.ArrayUtils;
import nuts.math.Sampling;

import pedi.main.PediMain;

/**
 * Affection of an individual from its two alleles at the disease locus, with the penetrances
 * p0, p1, p2 of PediMain.globalPenetranceParams indexed by the number of risk alleles.
 * DISEASE(0) at a site is 1 when the locus is there; DISEASE(1), when used, is 1 when allele 0
 * rather than allele 1 is the risk allele.
 * 
 * The HMM runs along the sites with hidden state (phase before/at/after the locus, a0, a1[, d1]),
 * each input copying its part of the state, so its weight is the penetrance term at the one site
 * where DISEASE(0) is 1 (and 0 if there is not exactly one).
 */
public enum DiseaseTypes {
  NEW_RECESSIVE(1), NEW_RECESSIVE2(2), PENETRANCE(2);

  private static final int BEFORE = 0, AT = 1, AFTER = 2;

  private final int nDiseaseNodes;

  private DiseaseTypes(int nDiseaseNodes) {
    this.nDiseaseNodes = nDiseaseNodes;
  }

  public int nDiseaseNodes() {
    return nDiseaseNodes;
  }

  public boolean sampleAffection(Random rand, double[][] allele0Indic, double[][] allele1Indic, double[][][] dis) {
    for (int site = 0; site < dis[0].length; site++)
      if (ArrayUtils.argmax(dis[0][site]) == 1) {
        int d1 = nDiseaseNodes == 2 ? ArrayUtils.argmax(dis[1][site]) : 0;
        return Sampling.sampleBern(
            penetrance(ArrayUtils.argmax(allele0Indic[site]), ArrayUtils.argmax(allele1Indic[site]), d1, true), rand);
      }
    throw new RuntimeException("No disease locus");
  }

  public MultiInputHMM getMSHMM(boolean affected) {
    int nStates = 12 * (nDiseaseNodes == 2 ? 2 : 1);
    double[][] trans = new double[nStates][nStates];
    double[] init = new double[nStates];
    double[] end = new double[nStates];
    double[][][] emi = new double[2 + nDiseaseNodes][nStates][2];
    for (int s = 0; s < nStates; s++) {
      int[] c = decode(s);
      double w = penetrance(c[1], c[2], c[3], affected);
      init[s] = c[0] == BEFORE ? 1 : (c[0] == AT ? w : 0);
      end[s] = c[0] == BEFORE ? 0 : 1;
      emi[0][s][c[1]] = 1;
      emi[1][s][c[2]] = 1;
      emi[2][s][c[0] == AT ? 1 : 0] = 1;
      if (nDiseaseNodes == 2)
        emi[3][s][c[3]] = 1;
      for (int s2 = 0; s2 < nStates; s2++) {
        int p2 = decode(s2)[0];
        if ((c[0] == BEFORE && p2 != AFTER) || (c[0] != BEFORE && p2 == AFTER))
          trans[s][s2] = p2 == AT ? penetrance(decode(s2)[1], decode(s2)[2], decode(s2)[3], affected) : 1;
      }
    }
    return new MultiInputHMM(trans, init, end, emi);
  }

  /**
   * state -> {phase, a0, a1, d1}
   */
  private int[] decode(int state) {
    int d1 = 0;
    if (nDiseaseNodes == 2) {
      d1 = state % 2;
      state /= 2;
    }
    return new int[] { state / 4, (state / 2) % 2, state % 2, d1 };
  }

  private static double penetrance(int a0, int a1, int d1, boolean affected) {
    int riskAllele = 1 - d1;
    int nRisk = (a0 == riskAllele ? 1 : 0) + (a1 == riskAllele ? 1 : 0);
    PediMain.PenetranceParameters pen = PediMain.globalPenetranceParams;
    double p = nRisk == 0 ? pen.p0 : (nRisk == 1 ? pen.p1 : pen.p2);
    return affected ? p : 1 - p;
  }
}
