/*
 * Simulates a random pedigree by running an external script with half population size, generation
 * count, typed-parent fraction, a seed drawn from rand and the monogamy flag. The script writes to
 * output, which is read back into the public reader field and converted to a RegularPedigree.
 * Because reader is a field, callers can reach the parsed file after simulate returns.
 */
package pedi.simulator;

import java.io.File;
import java.util.Random;

import nuts.io.IO;

import pedi.RegularPedigree;
import pedi.io.PedigreeFileReader;

public class WFSimulator {
  public PedigreeFileReader reader;

  public RegularPedigree simulate(int halfPopSize, int nGenerations, double fractionTypedParents,
      Random rand, boolean monogamous, File output) {
    int seed = rand.nextInt(1000000);
    String cmd = "random_wf_pedigree.pl " + halfPopSize + " " + nGenerations + " "
        + fractionTypedParents + " " + seed + " " + monogamous + " " + output.getAbsolutePath();
    IO.call(cmd);

    reader = new PedigreeFileReader();
    reader.read(output);
    return RegularPedigree.getRegularPedigree(reader.getPedigree());
  }
}
