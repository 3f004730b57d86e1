// Replacement for outside code (fig library): a mutable pair compared by value.
package fig.basic;

import java.io.Serializable;
import java.util.Objects;

public class Pair<F, S> implements Serializable {
  private static final long serialVersionUID = 1L;
  private F first;
  private S second;

  public Pair(F first, S second) {
    this.first = first;
    this.second = second;
  }

  public static <F, S> Pair<F, S> makePair(F first, S second) {
    return new Pair<F, S>(first, second);
  }

  public F getFirst() { return first; }
  public S getSecond() { return second; }
  public void setFirst(F first) { this.first = first; }
  public void setSecond(S second) { this.second = second; }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Pair)) return false;
    Pair<?, ?> p = (Pair<?, ?>) o;
    return Objects.equals(first, p.first) && Objects.equals(second, p.second);
  }

  @Override
  public int hashCode() {
    return 31 * Objects.hashCode(first) + Objects.hashCode(second);
  }

  @Override
  public String toString() {
    return "(" + first + ", " + second + ")";
  }
}
