/*
 * Grows one tree over a set of languages by random merges, one merge per step. getInitial starts
 * from a forest in which every language is its own tree. Each next call draws a branch length,
 * picks two distinct trees, merges them in a copy of the state, and returns that copy with the
 * merge's likelihood ratio as its weight.
 */
package practice;

import fig.basic.LogInfo;
import fig.basic.Pair;

import java.util.List;
import java.util.Random;

import nuts.math.Sampling;

import pty.smc.ParticleKernel;

public class CognateTreeKernel implements ParticleKernel<ForestState> {
  private List<Language> languages;
  private ForestState.RateMatrix Q;
  private double p;
  
  public CognateTreeKernel(List<Language> languages, ForestState.RateMatrix Q, double p) {
    this.languages = languages;
    this.Q = Q;
    this.p = p;
  }
  
  @Override
  public Pair<ForestState, Double> next(Random rand, ForestState current) {
    int branch = 1;
    
    while (rand.nextDouble() < current.param) branch ++;
    LogInfo.logs("numTrees=" + current.numTrees());
    // Needs at least two trees in current.
    List<Integer> sampledIndices = Sampling.sampleWithoutReplacement(rand, current.numTrees(), 2);
    int i0 = sampledIndices.get(0);
    int i1 = sampledIndices.get(1);
    
    LogInfo.logs("tree0="+i0+", tree1="+i1);
    // Merging into a copy leaves current's tree list unchanged, so current can still be used after
    // this call.
    ForestState next = new ForestState(current);
    double weight = next.merge(i0, i1, branch);
  
    return new Pair<ForestState, Double>(next, weight);
  }

  @Override
  public int nIterationsLeft(ForestState partialState) {
    return partialState.nIterationLeft();
  }

  @Override
  public ForestState getInitial() {
    return new ForestState(p, Q, languages);
  }
    
}
