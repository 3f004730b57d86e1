/*
 * Exercises PedigreeFileReader on two small ped files. The first is placed at the relative path
 * its main reads and is used to check the listing, parent order, genders and allele decoding. The
 * second ends in a blank line, which must not add an individual.
 */
package pedi.io;

import static org.junit.Assert.*;

import java.io.File;

import nuts.io.IO;

import org.junit.Test;

import pedi.BiAllelicDiploidGenotype;
import pedi.Individual;

import testutil.Capture;

public class PedigreeFileReaderTest
{
  // main reads the relative ./src-pedi/pedi/io/ped1.ped; father 7 has no line of his own
  @Test public void mainListsTheIndividualsOfPed1() throws Exception
  {
    File top = new File("src-pedi");
    // The test refuses to run if src-pedi already exists, because the finally block deletes that
    // tree.
    assertFalse(top.exists());
    File ped = new File(top, "pedi/io/ped1.ped");
    ped.getParentFile().mkdirs();
    try
    {
      IO.writeToDisk(ped, "1 1 0 0 2 1  1 2  1 1\n1 2 7 1 1 2  2 1  0 0\n");
      PedigreeFileReader reader = new PedigreeFileReader();
      reader.read(ped);
      String out = Capture.out(() -> PedigreeFileReader.main(new String[0]));
      assertEquals("[1-1, 2-1, 7-1]\n", out);
      Individual child = new Individual("2", "1");
      // Index 0 is the father column of the child's line and index 1 the mother column, so
      // unlisted 7 is the father and 1 the mother.
      assertEquals(new Individual("7", "1"), reader.getPedigree().parent(child, 0));
      assertEquals(new Individual("1", "1"), reader.getPedigree().parent(child, 1));
      // The fifth column of the child's line holds 1.
      assertEquals(1, (int) reader.getGenders().get(child));
      // first allele of a pair is the father's; an all-missing second site stays missing
      BiAllelicDiploidGenotype g = (BiAllelicDiploidGenotype) reader.getGenotypes().getGenotype(child);
      // The child's first pair is "2 1": raw 2 decodes to 1 and raw 1 to 0, while the all-zero
      // second pair decodes to -1.
      assertEquals(1, g.getHeldoutHaplotype(0, 0));
      assertEquals(0, g.getHeldoutHaplotype(0, 1));
      assertEquals(-1, g.getHeldoutHaplotype(1, 0));
    }
    finally
    {
      // Deletion goes bottom-up because File.delete does not remove a directory that still has
      // contents.
      ped.delete();
      ped.getParentFile().delete();
      ped.getParentFile().getParentFile().delete();
      top.delete();
    }
  }

  @Test public void aTrailingEmptyLineIsNoIndividual() throws Exception
  {
    File ped = File.createTempFile("trailing", ".ped");
    IO.writeToDisk(ped, "1 1 0 0 2 1  1 2\n\n");
    PedigreeFileReader reader = new PedigreeFileReader();
    reader.read(ped);
    ped.delete();
    assertEquals("[1-1]", reader.getGenotypes().genotypedIndividuals().toString());
  }
}
