/*
 * Manual check of the penetrance phenotype HMM. main sets the testing flag and installs global
 * penetrance parameters. It builds four input tables of three rows by two values and runs
 * MultiInputHMMComputations.computeMoments on the unaffected HMM, printing each resulting factor.
 */
package pedi.pheno;

import galvavia.factor.multihmm.MultiInputHMM;
import galvavia.factor.multihmm.MultiInputHMMComputations;
import galvavia.factor.multisites.MSUnaryScaledFactor;

import java.util.ArrayList;
import java.util.List;

import pedi.main.PediMain;

public class PhenoUtils {
  /**
   * Public and static, so setting it in main affects any code that reads it later in the same run.
   */
  public static boolean testing = false;

  public static void main(String[] args) {
    testing = true;
    PediMain.globalPenetranceParams = new PediMain.PenetranceParameters();
    PediMain.globalPenetranceParams.p2 = 0.95;
    PediMain.globalPenetranceParams.p1 = 1e-100;
    PediMain.globalPenetranceParams.p0 = 1e-100;

    double[][] a0s = { { 1e50, 1 }, { 1, 1 }, { 0, 1 } };
    double[][] a1s = { { 0, 1 }, { 1, 1 }, { 1e50, 1 } };
    double[][] ds0 = { { 5.3, 1 }, { 5.3, 1 }, { 5.3, 1 } };
    double[][] ds1 = { { 1, 1 }, { 1, 1 }, { 1, 1 } };

    // Inputs are added as two allele tables, then two disease tables, following the
    // allele-then-disease node order that DiseasePhenotypes.phenotypeInputs produces.
    List<double[][]> inputs = new ArrayList<double[][]>();
    inputs.add(a0s);
    inputs.add(a1s);
    inputs.add(ds0);
    inputs.add(ds1);

    // false selects the unaffected model, so this exercises the penetrance HMM for an individual
    // without the disease.
    MultiInputHMM hmm = DiseaseTypes.PENETRANCE.getMSHMM(false);
    List<MSUnaryScaledFactor> outs = MultiInputHMMComputations.computeMoments(inputs, hmm);
    System.out.println("-------------");
    for (MSUnaryScaledFactor out : outs)
      System.out.println(out);
  }
}
