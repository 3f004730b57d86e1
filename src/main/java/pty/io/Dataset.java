/*
 * Aligned leaf data with a site count, characters per site and optional reference clusters.
 * DatasetUtils reads an MSF alignment into an indicator matrix per row and wraps it in an
 * anonymous Dataset of fixed size.
 */
package pty.io;

import goblin.Taxon;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import ma.MSAParser;
import ma.MultiAlignment;
import ma.SequenceType;

import nuts.util.Indexer;

import pty.Observations;

public interface Dataset extends Observations {
  public int nSites();

  public int nCharacter(int site);

  public boolean hasReferenceClusters();

  public Map<Taxon, String> getReferenceClusters();

  public static class DatasetUtils {
    /**
     * The rows of an MSF alignment file, each character observed as an indicator vector over the
     * characters of the type; gaps and other symbols are missing (all ones).
     */
    public static Dataset fromAlignment(File file, SequenceType type) {
      Indexer<Character> characters;
      try {
        characters = type.encodings(false).nonGapCharactersIndexer();
      } catch (IOException e) {
        // The IOException is rethrown unchecked.
        throw new RuntimeException(e);
      }
      MultiAlignment.LinearizedAlignmentMatrix matrix = MSAParser.parseMSA(file).toMultiAlignmentObject().createAlignmentMatrix();
      final int nSites = matrix.nCols(), nCharacters = characters.size();
      final Map<Taxon, double[][]> observations = new LinkedHashMap<Taxon, double[][]>();
      for (int row = 0; row < matrix.nRows(); row++) {
        double[][] observed = new double[nSites][nCharacters];
        for (int site = 0; site < nSites; site++) {
          // Upper-casing lets lower-case letters match the indexer.
          char c = Character.toUpperCase(matrix.charAt(row, site));
          // If the indexer maps A, C, G, T to 0 to 3, a C becomes [0,1,0,0] and a gap becomes
          // [1,1,1,1].
          for (int s = 0; s < nCharacters; s++)
            observed[site][s] = !characters.containsObject(c) || characters.o2i(c) == s ? 1.0 : 0.0;
        }
        // Insertion order follows the rows; a repeated name replaces the earlier row.
        observations.put(matrix.langAt(row), observed);
      }
      return new Dataset() {
        public Map<Taxon, double[][]> observations() {
          return observations;
        }

        public int nSites() {
          return nSites;
        }

        public int nCharacter(int site) {
          return nCharacters;
        }

        public boolean hasReferenceClusters() {
          return false;
        }

        public Map<Taxon, String> getReferenceClusters() {
          // Null, not an empty map.
          return null;
        }
      };
    }
  }
}
