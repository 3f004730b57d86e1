package conifer.particle;

/** A particle that knows how many generations are left before it is complete. */
public interface FiniteGenerationParticle extends PhyloParticle {
  public int nGenerationsLeft();
}
