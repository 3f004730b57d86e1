/*
 * Runs EnumerateLeafValues on a template whose two leaf lines end in placeholders. It checks that
 * nine numbered ped files are written, one per pair of genotypes for the two leaves.
 */
package pedi.tests;

import static org.junit.Assert.*;

import java.io.File;

import nuts.io.IO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EnumerateLeafValuesTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test public void writesOneFileForEachPairOfLeafGenotypes() throws Exception
  {
    File template = tmp.newFile("t.ped");
    IO.writeToDisk(template, "1 3 1 2 1 2 XXX\n1 4 1 2 2 1 YYY\n");
    EnumerateLeafValues.main(new String[] {template.getPath()});
    String[] set = {"1 1", "1 2", "2 2"};
    // File i gives leaf 3 genotype set[i / 3] and leaf 4 set[i % 3]; for example, file 5 holds "1
    // 2" and "2 2".
    for (int i = 0; i < 9; i++)
      assertEquals("1 3 1 2 1 2 " + set[i / 3] + "\n1 4 1 2 2 1 " + set[i % 3] + "\n",
          IO.f2s(new File(template.getPath() + "." + i + ".ped")));
  }
}
