/*
 * Particle kernel for one gloss over a fixed tree. getInitial makes a fresh DirichletProcessState
 * from the tree and keeps it. enumerateNext asks the current state for all of its weighted
 * successors for the gloss. The iteration count comes from the state itself.
 */
package pellenia;

import fig.basic.Pair;

import java.util.List;
import java.util.Random;

public class DirichletProcessKernel implements DiscreteParticleKernel<DirichletProcessState> {

  private CognateTree tree;
  private String gloss;
  
  private DirichletProcessState state = null;
  
  public DirichletProcessKernel(String gloss, CognateTree tree) {
    this.gloss = gloss;
    this.tree = tree;
  }
  
  @Override
  public Pair<DirichletProcessState, Double> next(Random rand, DirichletProcessState current) {
    return null;
  }

  @Override
  public int nIterationsLeft(DirichletProcessState partialState) {
    return partialState.numIterationsLeft();
  }

  @Override
  public DirichletProcessState getInitial() {
    state = new DirichletProcessState(tree);
    return state;
  }

  @Override
  public List<Pair<DirichletProcessState, Double>> enumerateNext(Random rand,
      DirichletProcessState current) {
    return current.generateParticles(rand, gloss);
  }


}
