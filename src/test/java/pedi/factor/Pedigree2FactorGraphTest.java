/*
 * Builds the factor graph of a two-site nuclear family in two ways: directly with
 * Pedigree2FactorGraph, and through PedigreeLoader with an unlinked uniform allele prior. Both
 * must give a sum-product logZ equal to the hand-derived LIKELIHOOD, which is 2 * ln(1/32). The
 * direct graph also gives child 3's phase posterior.
 */
package pedi.factor;

import static org.junit.Assert.*;

import galvavia.algo.FactorGraphSumProduct;
import galvavia.factor.multisites.MSFactorGraph;
import galvavia.factor.multisites.MSUnaryFactor;

import java.io.File;

import nuts.io.IO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pedi.BiAllelicDiploidGenotype;
import pedi.Individual;
import pedi.RegularPedigree;
import pedi.io.PedigreeFileReader;

public class Pedigree2FactorGraphTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  // father 1 (0/1, 0/0), mother 2 (1/1, 0/1), children 3 (0/1, 0/0) and 4 (1/1, 0/1); founder haplotypes uniform
  // (p=0.5), so per site: het founder .5, hom founder .25, each child allele .5 or 1
  // site 0: .5 * .25 * .5 * .5, site 1: .25 * .5 * .5 * .5
  private static final double LIKELIHOOD = Math.log(1.0 / 32) * 2;

  /**
   * TemporaryFolder.newFile throws if the name already exists, so each test may call this only
   * once.
   */
  private File family() throws Exception
  {
    File f = tmp.newFile("family.ped");
    IO.writeToDisk(f, "1 1 0 0 1 1  1 2  1 1\n1 2 0 0 2 1  2 2  1 2\n1 3 1 2 1 1  1 2  1 1\n1 4 1 2 2 1  2 2  2 1\n");
    return f;
  }

  /**
   * The tests read logZ and moment right after init, with no further call in between.
   */
  private static FactorGraphSumProduct<PedigreeNode> sumProduct(MSFactorGraph<PedigreeNode> fg)
  {
    FactorGraphSumProduct<PedigreeNode> sp = new FactorGraphSumProduct<PedigreeNode>();
    sp.init(fg);
    return sp;
  }

  @Test public void logZOfANuclearFamilyIsItsMendelianLikelihood() throws Exception
  {
    PedigreeFileReader reader = new PedigreeFileReader();
    reader.read(family());
    MSFactorGraph<PedigreeNode> fg = Pedigree2FactorGraph.pedigreeFactorGraph(
        RegularPedigree.getRegularPedigree(reader.getPedigree()), reader.getGenotypes());
    FactorGraphSumProduct<PedigreeNode> sp = sumProduct(fg);
    assertEquals(LIKELIHOOD, sp.logZ(), 1e-9);
    // child 3 is 0/1 at site 0 and its mother is 1/1: allele 0 came from the father
    double[][] phase = ((MSUnaryFactor) sp.moment(PedigreeNode.createHaplotypeNode(new Individual("3", "1")))).normalizedValues();
    // The probability is exactly 1 because the mother's 1/1 genotype leaves only one phase for
    // child 3 at site 0.
    assertEquals(1.0, phase[0][BiAllelicDiploidGenotype.biAllelicAutosomalEncodings.haplotypeCode(0, 1)], 1e-9);
  }

  @Test public void pedigreeLoaderBuildsTheSameModelOverAllSites() throws Exception
  {
    // The loader reads the same file by path and must reach the same logZ as the directly built
    // graph.
    assertEquals(LIKELIHOOD, sumProduct(PedigreeLoader.loadUnlinkedUniformAllelePrior(family().getPath())).logZ(), 1e-9);
  }
}
