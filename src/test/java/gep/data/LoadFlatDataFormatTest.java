package gep.data;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import gep.timeseries.Measurements;
import nuts.io.IO;
import nuts.util.Indexer;

import org.junit.Test;

/**
 * Writes a two-series flat file and reads it with `next` until null. It checks each series'
 * symbol@time rendering and that `possibleObservations` still lists three symbols afterwards.
 */
public class LoadFlatDataFormatTest
{
  @Test public void readsSeriesAndStillKnowsItsSymbolsAfterwards() throws Exception
  {
    File f = Files.createTempFile("flat", ".txt").toFile();
    f.deleteOnExit();
    IO.writeToDisk(f, "# s1\n0 1.5 3\na b a\n\n0 2\nc a\n");
    LoadFlatDataFormat data = new LoadFlatDataFormat();
    data.flatDataFile = f.getPath();
    Indexer<String> indexer = new Indexer<String>();
    // The indexer already holds a, b and c, so the rendered series can name every symbol.
    indexer.addToIndex("a", "b", "c");
    Measurements first = data.next(indexer);
    assertEquals("a@0.0\nb@1.5\na@3.0\n", first.toString(indexer));
    assertEquals("c@0.0\na@2.0\n", data.next(indexer).toString(indexer));
    // Once both series are read, `next` returns null.
    assertNull(data.next(indexer));
    // The symbol set must still be available after the file is used up.
    assertEquals(3, data.possibleObservations().size());
  }
}
