// Replacement for outside code (fig library): a pair whose equality ignores the order of its elements.
package fig.basic;

import java.io.Serializable;
import java.util.Objects;

public class UnorderedPair<F, S> implements Serializable {
  private static final long serialVersionUID = 1L;
  private final F first;
  private final S second;

  public UnorderedPair(F first, S second) {
    this.first = first;
    this.second = second;
  }

  public F getFirst() { return first; }
  public S getSecond() { return second; }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof UnorderedPair)) return false;
    UnorderedPair<?, ?> p = (UnorderedPair<?, ?>) o;
    return (Objects.equals(first, p.first) && Objects.equals(second, p.second))
        || (Objects.equals(first, p.second) && Objects.equals(second, p.first));
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(first) + Objects.hashCode(second);
  }

  @Override
  public String toString() {
    return "{" + first + ", " + second + "}";
  }
}
