/*
 * Reads a one-site nuclear family from a ped file and builds a Model with recombination rate 0.01.
 * It wraps the model in a measure-factorization belief propagation, runs three iterations and
 * compares the untyped father's haplotype beliefs with the exact Mendelian posterior.
 */
package pedi.factor;

import static org.junit.Assert.*;

import galvavia.factor.multisites.MSMFOptions;
import galvavia.factor.multisites.MSUnaryMap;
import galvavia.measurefacto.MFBeliefProp;

import java.io.File;

import nuts.io.IO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pedi.BiAllelicDiploidGenotype;
import pedi.Individual;
import pedi.Model;
import pedi.RegularPedigree;
import pedi.io.PedigreeFileReader;
import pedi.main.PedigreeModelOptions;

public class PediMeasureFactoTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  // untyped father 1, mother 2 is 0/0, children 3 (1/0) and 4 (0/0): the father is heterozygous, either phase
  @Test public void beliefsOfATreePedigreeAreItsMendelianPosterior() throws Exception
  {
    File f = tmp.newFile("family.ped");
    // Columns are family, id, father, mother, sex and a sixth column, followed by one allele pair
    // for the single site; father 1 has the pair 0 0, which means untyped.
    IO.writeToDisk(f, "1 1 0 0 1 0  0 0\n1 2 0 0 2 0  1 1\n1 3 1 2 1 0  2 1\n1 4 1 2 2 0  1 1\n");
    PedigreeFileReader reader = new PedigreeFileReader();
    reader.read(f);
    PedigreeModelOptions options = new PedigreeModelOptions();
    options.recombRate = 0.01;
    Model model = new Model(RegularPedigree.getRegularPedigree(reader.getPedigree()), reader.getGenotypes(), options, null);
    MFBeliefProp<MSUnaryMap<PedigreeNode>> mfbp =
        PediMeasureFacto.createMeasureFacto(model, new MSMFOptions(), new PediMeasureFactoOptions()).getMFBP();
    // Three iterations are enough on this four-person tree for the beliefs to match the posterior
    // within 1e-9.
    for (int iter = 0; iter < 3; iter++)
      mfbp.iterate();
    // Index 0 selects site 0, the only site in the file.
    double[] father = mfbp.queryProductMoments().getUnaryArray(PedigreeNode.createHaplotypeNode(new Individual("1", "1")))[0];
    FactorEncodings enc = BiAllelicDiploidGenotype.biAllelicAutosomalEncodings;
    // The mother is 0/0, so child 3's allele 1 must come from the father, and child 4 needs a 0
    // from him. He is therefore 0/1 in either phase with equal weight and never 1/1.
    assertEquals(0.5, father[enc.haplotypeCode(0, 1)], 1e-9);
    assertEquals(0.5, father[enc.haplotypeCode(1, 0)], 1e-9);
    assertEquals(0.0, father[enc.haplotypeCode(1, 1)], 1e-9);
  }
}
