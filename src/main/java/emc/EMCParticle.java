package emc;

import java.io.Serializable;

/**
 * A particle of an EMC run: its id fixes the seed of its move (ids are unique when each of the
 * nodes holds max = K / number of nodes particles). It holds its state, or a link to its parent
 * while the state is still to be computed.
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

  public EMCParticle(int nodeId, long generation, int index, int K, int max) {
    this.generation = generation;
    this.id = generation * K + (long) nodeId * max + index + 1;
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

  public void setParent(EMCParticle<S> parent) {
    this.parent = parent;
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
