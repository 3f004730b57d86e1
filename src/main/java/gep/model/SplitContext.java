/*
 * A pair (u, x) used both as a context and as a state: x is a symbol index, and u is a value in
 * [0,1] or -1 when unset. level() puts full pairs at 0, symbol-only pairs (u=-1) at 1 and TOP
 * (-1,-1) at 2. backoff() moves one level up and returns null above TOP. BEG (-5,-5) is treated as
 * level 1 and backs off to TOP. Equality and hashing compare both fields by value.
 */
package gep.model;

import nuts.util.Indexer;

public class SplitContext {
  
  public static final SplitContext BEG = new SplitContext(-5, -5);
  public static final SplitContext TOP = new SplitContext(-1, -1);
  
  private final double u;
  private final int x;

  /**
   * Valid only for a concrete u; it throws for TOP, BEG and symbol-only contexts.
   */
  public double getU() {
    if (u < 0 || u > 1)
      throw new RuntimeException();
    return u;
  }
  
  /**
   * Throws for TOP and BEG, whose x is negative.
   */
  public int getX() {
    if (x < 0)
      throw new RuntimeException();
    return x;
  }

  /**
   * Registers u with the indexer before looking up its index. Throws when u is unset.
   */
  public int index(Indexer<Double> indexer) {
    if (u < 0)
      throw new RuntimeException();
    indexer.addToIndex(u);
    return indexer.o2i(u);
  }

  public String toString() {
    if (this.equals(TOP))
      return "TOP";
    if (this.equals(BEG))
      return "BEG";
    String result = "[" + x;
    result += "/" + (u < 0 ? "*" : "" + u) + "]";
    return result;
  }
  public String toString(Indexer<Double> hiddenIndexer, Indexer<String> observedIndexer) {
    if (this.equals(TOP))
      return "TOP";
    if (this.equals(BEG))
      return "BEG";
    String result = "[" + observedIndexer.i2o(x);
    // Here u is shown as its index in hiddenIndexer, and the call to index registers it there.
    result += "/" + (u < 0 ? "*" : "" + index(hiddenIndexer)) + "]";
    return result;
  }
  /**
   * BEG is tested last because (-5,-5) fails the first three tests. Any other pair, such as u=-3
   * with x=2, throws.
   */
  public int level() {
    if (u == -1 && x == -1)
      return 2;
    else if (u == -1 && x >= 0)
      return 1;
    else if (u >= 0 && x >= 0)
      return 0;
    else if (equals(BEG))
      return 1;
    else
      throw new RuntimeException();
  }
  
  /**
   * For example, (0.4, 3) backs off to (-1, 3), then to TOP, then to null.
   */
  public SplitContext backoff() {
    int level = level();
    if (level == 2) {
      return null;
    }
    else if (level == 1)
      return TOP;
    else if (level == 0)
      return new SplitContext(-1, x);
    else
      throw new RuntimeException();
  }


  /**
   * Builds a symbol-only context, which sits at level 1.
   */
  public SplitContext(int x) {
    this(-1, x);
  }

  public SplitContext(double u, int x2) {
    // A concrete u with x = -1 is rejected; any other pair is accepted, including a negative u
    // with any x.
    if (u >= 0 && x2 == -1)
      throw new RuntimeException();
    x = x2;
    this.u = u;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    long temp;
    temp = Double.doubleToLongBits(u);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    result = prime * result + x;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    SplitContext other = (SplitContext) obj;
    if (Double.doubleToLongBits(u) != Double.doubleToLongBits(other.u))
      return false;
    if (x != other.x)
      return false;
    return true;
  }
  
  
  

}
