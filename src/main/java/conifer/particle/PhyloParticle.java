package conifer.particle;

/** A state of a phylogenetic sampler. */
public interface PhyloParticle {
}
