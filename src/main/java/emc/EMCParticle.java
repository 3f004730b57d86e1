package emc;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

/**
 * A particle of an EMC run: its id fixes the seed of its move (ids are unique when each of the
 * nodes holds max = K / number of nodes particles). It holds its state, or a link to its parent
 * while the state is still to be computed. It keeps the ids of its ancestors, and travels to
 * another node as them and its own id, without its state.
 */
public class EMCParticle<S> implements Serializable {
  private static final long serialVersionUID = 1L;

  /** The stochastic maps all the nodes of the run share. */
  static StochasticMaps maps;

  private final long id, generation;
  private S sample;
  private double weight;
  private EMCParticle<S> parent;
  private int numResampled;
  /** The ids of its ancestors, generation 0 first. */
  private long[] lineage = new long[0];

  public EMCParticle(int nodeId, long generation, int index, int K, int max) {
    this(generation, generation * K + (long) nodeId * max + index + 1);
  }

  private EMCParticle(long generation, long id) {
    this.generation = generation;
    this.id = id;
  }

  public void setSample(S sample, double weight) {
    this.sample = sample;
    this.weight = weight;
  }

  public S getSample() {
    return sample;
  }

  public double getWeight() {
    return weight;
  }

  public EMCParticle<S> getParent() {
    return parent;
  }

  /** Also records the parent in the lineage, which no later setParent(null) clears. */
  public void setParent(EMCParticle<S> parent) {
    this.parent = parent;
    if (parent != null) {
      lineage = new long[0];
      if (parent.generation >= 0) {
        lineage = Arrays.copyOf(parent.lineage, parent.lineage.length + 1);
        lineage[parent.lineage.length] = parent.id;
      }
    }
  }

  /** The particle as it travels to another node: its id and lineage, without state or parent. */
  public EMCParticle<S> withoutState() {
    EMCParticle<S> copy = new EMCParticle<S>(generation, id);
    copy.lineage = lineage;
    copy.numResampled = numResampled;
    return copy;
  }

  /**
   * Links a particle come from another node to the latest of its ancestors that held has (by id),
   * else to initial, through ancestors without state, so that it is rebuilt by replaying their seeds.
   */
  public void link(Map<Long, EMCParticle<S>> held, EMCParticle<S> initial) {
    EMCParticle<S> top = initial;
    for (int g = 0; g < lineage.length; g++) {
      EMCParticle<S> ancestor = held.get(lineage[g]);
      if (ancestor == null) {
        ancestor = new EMCParticle<S>(g, lineage[g]);
        ancestor.setParent(top);
      }
      top = ancestor;
    }
    setParent(top);
  }

  public long getId() {
    return id;
  }

  public long getSeed() {
    return maps.getSamplingSeed(id);
  }

  public long getGeneration() {
    return generation;
  }

  /** How many offspring the particle still has to get on the node it is sent to. */
  public int getNumResampled() {
    return numResampled;
  }

  public void setNumResampled(int numResampled) {
    this.numResampled = numResampled;
  }
}
