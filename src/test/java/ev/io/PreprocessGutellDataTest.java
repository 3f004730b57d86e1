/*
 * Writes a three-sequence FASTA with several gap symbols and checks how `randomDataSet` draws
 * subsets. The drawn sequences must lose their gaps, and the alignment must lose the columns that
 * are gaps in every drawn sequence.
 */
package ev.io;

import static org.junit.Assert.*;

import goblin.Taxon;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

import ma.MSAPoset;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PreprocessGutellDataTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test public void drawnSequencesLoseTheirGapsAndTheColumnsOfGapsOnly() throws Exception
  {
    File fasta = tmp.newFile();
    // Columns are AAA, C--, --~, GGG and UU. with '-', '~' and '.' all acting as gaps. With all
    // three taxa only the third column is all gaps, so 4 columns remain.
    Files.write(fasta.toPath(), ">a\nAC-GU\n>b\nA--GU\n>c\nA-~G.\n".getBytes());
    Random rand = new Random(1);
    MSAPoset all = PreprocessGutellData.randomDataSet(fasta, 1, 3, rand).get(0);
    Map<Taxon, String> sequences = all.toMultiAlignmentObject().getSequences();
    assertEquals("ACGU", sequences.get(new Taxon("a")));
    assertEquals("AG", sequences.get(new Taxon("c")));
    assertEquals(4, all.columns().size());
    int withoutA = 0;
    for (MSAPoset two : PreprocessGutellData.randomDataSet(fasta, 10, 2, rand)) {
      sequences = two.toMultiAlignmentObject().getSequences();
      assertEquals(2, sequences.size());
      // Without a, the column C-- becomes all gaps too, leaving the columns A, G and U.
      if (!sequences.containsKey(new Taxon("a"))) {
        withoutA++;
        assertEquals(3, two.columns().size());
      }
    }
    // Requires at least one pair without a, so the three-column case is really checked.
    assertTrue(withoutA > 0);
  }
}
