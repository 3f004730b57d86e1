package gep.data;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import gep.timeseries.Measurements;

import nuts.util.Indexer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RnaDatasetTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** The series of leaf a runs a, ab, root: the root's state ends it, at the path's full length. */
  @Test public void aLeafSeriesEndsWithTheRootState() throws Exception
  {
    RnaDataset data = new RnaDataset();
    data.treeFile = tmp.newFile("tree.newick").getPath();
    Files.writeString(new File(data.treeFile).toPath(), "((a:1.0,b:1.0)ab:0.5,c:2.0)root;\n");
    data.alignmentFile = tmp.newFile("msa.msf").getPath();
    Files.writeString(new File(data.alignmentFile).toPath(), "//\n\n" + "a   A\n" + "b   A\n" + "c   G\n");
    data.minNTrans = 0;
    Measurements a = data.next(new Indexer<String>());
    assertEquals(3, a.size());
    assertEquals(1.5, a.getTime(2), 1e-12);
  }
}
