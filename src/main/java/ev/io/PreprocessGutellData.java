/*
 * Reads a whole aligned FASTA file into one gapped row per taxon, then builds each dataset by
 * shuffling the taxa with the given Random and taking the first nTaxa. For those taxa it strips
 * the gaps from their rows. For each alignment column that keeps at least one residue, it records
 * the position of each residue in its gap-free word. The words and these columns make one MSAPoset
 * per dataset.
 */
package ev.io;

import goblin.Taxon;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import ma.MSAPoset;

import nuts.io.IO;

public class PreprocessGutellData {
  /**
   * nDatasets alignments of nTaxa sequences each, drawn at random without replacement from a large
   * aligned FASTA file ('-', '.' and '~' are gaps); the columns where all the drawn sequences have a
   * gap are dropped.
   */
  public static List<MSAPoset> randomDataSet(File alignment, int nDatasets, int nTaxa, Random rand) {
    Map<Taxon, StringBuilder> rows = new LinkedHashMap<Taxon, StringBuilder>();
    StringBuilder current = null;
    for (String line : IO.i(alignment)) {
      line = line.trim();
      if (line.startsWith(">")) {
        current = new StringBuilder();
        // The taxon is named by the header's first whitespace-separated token; a repeated name
        // replaces the earlier row.
        rows.put(new Taxon(line.substring(1).trim().split("\\s+")[0]), current);
      } else {
        // A header must come before the first sequence line, since current starts null.
        current.append(line);
      }
    }
    List<Taxon> taxa = new ArrayList<Taxon>(rows.keySet());
    List<MSAPoset> result = new ArrayList<MSAPoset>();
    for (int d = 0; d < nDatasets; d++) {
      Collections.shuffle(taxa, rand);
      Map<Taxon, StringBuilder> sequences = new LinkedHashMap<Taxon, StringBuilder>();
      for (Taxon taxon : taxa.subList(0, nTaxa)) {
        sequences.put(taxon, new StringBuilder());
      }
      List<Map<Taxon, Integer>> columns = new ArrayList<Map<Taxon, Integer>>();
      // The column count comes from one row, so every row must be at least this long.
      for (int c = 0; c < rows.get(taxa.get(0)).length(); c++) {
        Map<Taxon, Integer> column = new LinkedHashMap<Taxon, Integer>();
        for (Taxon taxon : sequences.keySet()) {
          char symbol = rows.get(taxon).charAt(c);
          if ("-.~".indexOf(symbol) < 0) {
            // The index is taken before appending: after 'AC' has been kept, the next residue maps
            // to 2.
            column.put(taxon, sequences.get(taxon).length());
            sequences.get(taxon).append(symbol);
          }
        }
        if (!column.isEmpty()) {
          columns.add(column);
        }
      }
      Map<Taxon, String> words = new LinkedHashMap<Taxon, String>();
      for (Taxon taxon : sequences.keySet()) {
        words.put(taxon, sequences.get(taxon).toString());
      }
      result.add(new MSAPoset(words, columns));
    }
    return result;
  }
}
