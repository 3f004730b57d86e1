/*
 * Puts a three-row CSV at the fixed input path of ReadQuebecData, runs its main and checks the ped
 * lines at its fixed output path. Afterwards it restores both files' previous contents, or deletes
 * them if they did not exist, and removes any directories it created.
 */
package pedi.io;

import static org.junit.Assert.*;

import java.io.File;

import nuts.io.IO;

import org.junit.Test;

/** main reads and writes the hard-coded files of ReadQuebecData; the test puts a small CSV there and restores what was there. */
public class ReadQuebecDataTest
{
  @Test public void writesTheGenealogyAsPedLines() throws Exception
  {
    File dir = ReadQuebecData.quebecPedigree.getParentFile();
    File firstCreated = null;
    // After the loop, firstCreated is the highest ancestor that did not exist, or null if dir
    // already existed.
    for (File d = dir; !d.exists(); d = d.getParentFile())
      firstCreated = d;
    dir.mkdirs();
    File csv = ReadQuebecData.quebecPedigree, ped = ReadQuebecData.justGenealogy;
    String csvBefore = csv.exists() ? IO.f2s(csv) : null, pedBefore = ped.exists() ? IO.f2s(ped) : null;
    try
    {
      IO.writeToDisk(csv, "ind_coded,pere_coded,mere_coded,sexe\n11,0,0,1\n12,0,0,2\n13,11,12,2\n");
      ReadQuebecData.main(new String[0]);
      assertEquals("1 11 0 0 1\n1 12 0 0 2\n1 13 11 12 2\n", IO.f2s(ped));
    }
    finally
    {
      if (csvBefore != null) IO.writeToDisk(csv, csvBefore); else csv.delete();
      if (pedBefore != null) IO.writeToDisk(ped, pedBefore); else ped.delete();
      // Walks up from dir while still inside firstCreated, deleting each directory once it is
      // empty.
      for (File d = dir; firstCreated != null && d.getPath().startsWith(firstCreated.getPath()); d = d.getParentFile())
        d.delete();
    }
  }
}
