package pedi.pheno;

import static org.junit.Assert.*;

import galvavia.factor.multihmm.MultiInputHMMComputations;
import galvavia.factor.multisites.MSUnaryScaledFactor;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import pedi.main.PediMain;

import testutil.Capture;

public class PhenoUtilsTest
{
  // locus at site 0 or 2: prior 5.3 * 5.3 on the other sites, alleles there known heterozygous, so 1 - p1 = 1 for
  // either risk allele (weight 2); at the middle site the alleles are unknown: 2 * (3/4 + 1/4 * 0.05) = 1.525
  @Test public void printsTheMomentsOfThePenetranceHMM() throws Exception
  {
    String out = Capture.out(() -> PhenoUtils.main(new String[0]));
    String[] factors = out.split("\n\n");
    assertEquals(4, factors.length);
    String[] rows = factors[2].split("\n");
    double locusInMiddle = Double.parseDouble(rows[4].split("\\|")[2].trim());
    assertEquals(1.525 / 5.525, locusInMiddle, 1e-9);
  }

  private static void penetrances(double p0, double p1, double p2)
  {
    PediMain.globalPenetranceParams = new PediMain.PenetranceParameters();
    PediMain.globalPenetranceParams.p0 = p0;
    PediMain.globalPenetranceParams.p1 = p1;
    PediMain.globalPenetranceParams.p2 = p2;
  }

  // an affected individual with a recessive disease at a known site carries the risk allele twice there
  @Test public void affectedRecessiveCarriesTwoRiskAllelesAtTheLocus()
  {
    penetrances(0, 0, 1);
    double[][] unknown = {{1, 1}, {1, 1}, {1, 1}};
    double[][] locus = {{1, 0}, {0, 1}, {1, 0}};
    List<MSUnaryScaledFactor> moments = MultiInputHMMComputations.computeMoments(
        Arrays.asList(unknown, unknown, locus), DiseaseTypes.NEW_RECESSIVE.getMSHMM(true));
    for (int chr = 0; chr < 2; chr++)
    {
      double[][] allele = moments.get(chr).normalizedValues();
      assertEquals(0.5, allele[0][1], 1e-9);
      assertEquals(1.0, allele[1][1], 1e-9);
    }
  }

  // the risk allele is allele 1 when DISEASE(1) is 0, as PediMain passes it
  @Test public void sampledAffectionFollowsThePenetrances()
  {
    penetrances(0.1, 0.5, 0.9);
    double[][][] dis = {{{1, 0}, {0, 1}}, {{1, 0}, {1, 0}}};
    double[][] a0 = {{1, 0}, {0, 1}}, a1 = {{0, 1}, {1, 0}};
    Random rand = new Random(1);
    int[] affected = new int[3];
    for (int rep = 0; rep < 10000; rep++)
    {
      affected[0] += DiseaseTypes.NEW_RECESSIVE2.sampleAffection(rand, a1, a1, dis) ? 1 : 0;
      affected[1] += DiseaseTypes.NEW_RECESSIVE2.sampleAffection(rand, a0, a1, dis) ? 1 : 0;
      affected[2] += DiseaseTypes.NEW_RECESSIVE2.sampleAffection(rand, a0, a0, dis) ? 1 : 0;
    }
    assertEquals(1000, affected[0], 100);
    assertEquals(5000, affected[1], 150);
    assertEquals(9000, affected[2], 100);
  }
}
