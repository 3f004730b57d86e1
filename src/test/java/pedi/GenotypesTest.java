package pedi;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class GenotypesTest
{
  // raw 1 is allele 0; missing alleles (raw 0) count neither way, and a site nobody was typed at gets 0.5
  @Test public void frequenciesOfZeroesLeaveMissingAllelesOut()
  {
    Genotypes g = new Genotypes();
    g.putBiAllelicDiploidGenotype(new Individual("1", "1"), new ArrayList<Integer>(Arrays.asList(1, 1, 0, 0, 1, 2)));
    g.putBiAllelicDiploidGenotype(new Individual("2", "1"), new ArrayList<Integer>(Arrays.asList(0, 0, 0, 0, 2, 2)));
    assertArrayEquals(new double[] {1.0, 0.5, 0.25}, g.getFrequenciesOfZeroes(), 1e-12);
  }

  // a missing allele (raw 0) marks neither allele
  @Test public void heldoutAlleleIndicatorLeavesMissingAllelesEmpty()
  {
    double[][] indic = new BiAllelicDiploidGenotype(Arrays.asList(2, 1, 0, 0)).getHeldoutAlleleIndicator(0);
    assertArrayEquals(new double[] {0, 1}, indic[0], 0);
    assertArrayEquals(new double[] {0, 0}, indic[1], 0);
  }
}
