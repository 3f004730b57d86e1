package emc;

/**
 * The particles a node holds, with what it needs to rebuild them.
 */
public interface Genealogy<S> {
  /** The generation of the particles held. */
  public long getGenerations();
}
