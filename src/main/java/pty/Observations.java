package pty;

import goblin.Taxon;

import java.util.Map;

/**
 * Observed data at the leaves: per taxon, one indicator vector over the characters per site.
 */
public interface Observations {
  public Map<Taxon, double[][]> observations();
}
