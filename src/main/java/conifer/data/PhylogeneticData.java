package conifer.data;

import conifer.Phylogeny;

import goblin.Taxon;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import pty.Observations;
import pty.io.Dataset;

/**
 * Aligned sequences with the tree they come from.
 */
public class PhylogeneticData {
  private final Phylogeny phylogeny;
  private final Map<Taxon, String> msa;
  private final Dataset observed;

  /**
   * @param alphabet the characters, in the order of the states of the data
   */
  public PhylogeneticData(Phylogeny phylogeny, Map<Taxon, String> msa, String alphabet) {
    this.phylogeny = phylogeny;
    this.msa = msa;
    this.observed = indicators(msa, alphabet);
  }

  public Phylogeny getPhylogeny() {
    return phylogeny;
  }

  /**
   * The sequences as a Dataset: one indicator vector over the alphabet per site.
   */
  public Observations getObservedTaxonIndexData() {
    return observed;
  }

  /**
   * The aligned sequences, all of the same length.
   */
  public Map<Taxon, String> getMsa() {
    return msa;
  }

  /**
   * One indicator vector over the alphabet per site; a character outside the alphabet is missing
   * (all ones).
   */
  public static Dataset indicators(Map<Taxon, String> msa, String alphabet) {
    Map<Taxon, double[][]> observations = new LinkedHashMap<Taxon, double[][]>();
    for (Taxon taxon : msa.keySet()) {
      String sequence = msa.get(taxon);
      double[][] observed = new double[sequence.length()][alphabet.length()];
      for (int site = 0; site < sequence.length(); site++) {
        int state = alphabet.indexOf(sequence.charAt(site));
        if (state < 0) {
          Arrays.fill(observed[site], 1.0);
        } else {
          observed[site][state] = 1.0;
        }
      }
      observations.put(taxon, observed);
    }
    return dataset(observations, msa.values().iterator().next().length(), alphabet.length());
  }

  /** The observations as a Dataset of nCharacters states per site. */
  public static Dataset dataset(final Map<Taxon, double[][]> observations, final int nSites, final int nCharacters) {
    return new Dataset() {
      @Override
      public Map<Taxon, double[][]> observations() {
        return observations;
      }

      @Override
      public int nSites() {
        return nSites;
      }

      @Override
      public int nCharacter(int site) {
        return nCharacters;
      }

      @Override
      public boolean hasReferenceClusters() {
        return false;
      }

      @Override
      public Map<Taxon, String> getReferenceClusters() {
        return null;
      }
    };
  }
}
