package pty.io;

import goblin.Taxon;

import java.util.Map;

import pty.Observations;

public interface Dataset extends Observations {
  public int nSites();

  public int nCharacter(int site);

  public boolean hasReferenceClusters();

  public Map<Taxon, String> getReferenceClusters();
}
