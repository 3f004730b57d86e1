/*
 * Particle kernel that can list each successor of a Dirichlet process state together with its
 * weight.
 */
package pellenia;

import fig.basic.Pair;

import java.util.List;
import java.util.Random;

import pty.smc.ParticleKernel;

public interface DiscreteParticleKernel<S> extends ParticleKernel<S> {
  public List<Pair<S,Double>> enumerateNext(Random rand, DirichletProcessState t);
}
