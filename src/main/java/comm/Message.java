package comm;

import java.io.Serializable;
import java.util.List;

/**
 * What a node tells the others after a generation: the weights of its particles.
 */
public class Message implements Serializable {
  private static final long serialVersionUID = 1L;

  public final List<Double> weights;

  public Message(List<Double> weights) {
    this.weights = weights;
  }
}
