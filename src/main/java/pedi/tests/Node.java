package pedi.tests;

import pedi.Individual;

/**
 * One chromosome of an individual: chr 0 is inherited from the father, 1 from the mother
 */
public class Node {
  public final Individual i;
  public final int chr;

  public Node(Individual i, int chr) {
    this.i = i;
    this.chr = chr;
  }

  @Override
  public int hashCode() {
    return 31 * i.hashCode() + chr;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Node))
      return false;
    Node other = (Node) obj;
    return chr == other.chr && i.equals(other.i);
  }
}
