package conifer;

import pty.RootedTree;

/**
 * A phylogenetic tree, as the data models produce it.
 */
public class Phylogeny {
  private final RootedTree rooted;

  public Phylogeny(RootedTree rooted) {
    this.rooted = rooted;
  }

  public RootedTree getRooted() {
    return rooted;
  }

  @Override
  public String toString() {
    return rooted.toString();
  }
}
