/*
 * Simulates an alignment along a tree. generate roots the tree at an internal node and computes
 * one transition matrix per non-root node from its branch length. Then, for each site, it samples
 * the root's state from the stationary distribution and each other node's state from the row of
 * its parent's state. It appends the leaves' characters to their sequences and wraps the alignment
 * with the rooted tree in a PhylogeneticData.
 */
package conifer.evol;

import conifer.Phylogeny;
import conifer.data.PhylogeneticData;

import goblin.Taxon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ma.RateMatrixLoader;
import ma.SequenceType;

import nuts.math.RateMtxUtils;
import nuts.math.Sampling;
import nuts.util.Arbre;

import pty.RootedTree;
import pty.UnrootedTree;

/**
 * Independent sites evolving along the tree under one rate matrix, started at its stationary
 * distribution.
 */
public class SimpleSubstitutionLikelihoodModel {
  public final double[][] rateMatrix;
  private final EvolutionaryOptions options;

  public SimpleSubstitutionLikelihoodModel(double[][] rateMatrix, EvolutionaryOptions options) {
    this.rateMatrix = rateMatrix;
    this.options = options;
  }

  /**
   * Simulates options.nSites sites; the leaves' characters are the data.
   */
  public PhylogeneticData generate(UnrootedTree tree) {
    // Rooting gives every edge a parent-to-child direction, which the sampling needs since it goes
    // from the root down.
    RootedTree rooted = tree.reRootAtArbitraryInternalNode();
    List<Arbre<Taxon>> nodes = rooted.topology().nodes();
    Map<Taxon, List<List<Double>>> transitions = new HashMap<Taxon, List<List<Double>>>();
    for (Arbre<Taxon> node : nodes) {
      if (!node.isRoot()) {
        List<List<Double>> rows = new ArrayList<List<Double>>();
        // Row i is the distribution of the node's state when its parent is in state i. The rows
        // are turned into lists for Sampling.sample.
        for (double[] row : RateMtxUtils.marginalTransitionMtx(rateMatrix,
            rooted.branchLengths().get(node.getContents()))) {
          rows.add(list(row));
        }
        transitions.put(node.getContents(), rows);
      }
    }
    List<Double> stationary = list(RateMtxUtils.getStationaryDistribution(rateMatrix));
    String alphabet = alphabet(options.sequenceType);
    Map<Taxon, StringBuilder> sequences = new LinkedHashMap<Taxon, StringBuilder>();
    for (Arbre<Taxon> leaf : rooted.topology().leaves()) {
      sequences.put(leaf.getContents(), new StringBuilder());
    }
    // Reused from site to site; each site overwrites the state of every node before the leaves are
    // read.
    Map<Taxon, Integer> states = new HashMap<Taxon, Integer>();
    for (int site = 0; site < options.nSites; site++) {
      // nodes lists parents before children
      for (Arbre<Taxon> node : nodes) {
        Taxon taxon = node.getContents();
        // The parent's state for this site is already in states, so it selects the row to sample
        // from.
        List<Double> prs = node.isRoot() ? stationary
            : transitions.get(taxon).get(states.get(node.getParent().getContents()));
        states.put(taxon, Sampling.sample(options.rand, prs));
      }
      for (Taxon leaf : sequences.keySet()) {
        sequences.get(leaf).append(alphabet.charAt(states.get(leaf)));
      }
    }
    Map<Taxon, String> msa = new LinkedHashMap<Taxon, String>();
    for (Taxon leaf : sequences.keySet()) {
      msa.put(leaf, sequences.get(leaf).toString());
    }
    // The same alphabet is passed so that the indicator vectors keep the state indices sampled
    // here.
    return new PhylogeneticData(new Phylogeny(rooted), msa, alphabet);
  }

  private static List<Double> list(double[] values) {
    List<Double> result = new ArrayList<Double>();
    for (double value : values) {
      result.add(value);
    }
    return result;
  }

  /**
   * The characters, in the order of the states of the rate matrix.
   */
  static String alphabet(SequenceType type) {
    // Every type other than PROTEIN, DNA included, gets the four RNA letters. The index of a
    // letter is its state.
    return type == SequenceType.PROTEIN ? "ACDEFGHIKLMNPQRSTVWY" : "ACGU";
  }

  /**
   * K2P for RNA; for proteins, equal rates between all amino acids, one expected change per unit
   * time.
   */
  static double[][] defaultRateMatrix(SequenceType type) {
    if (type == SequenceType.RNA) {
      return RateMatrixLoader.k2p();
    }
    int n = alphabet(type).length();
    double[][] result = new double[n][n];
    for (int i = 0; i < n; i++) {
      for (int j = 0; j < n; j++) {
        // For proteins, n = 20, so each off-diagonal rate is 1/19. Each row's 19 rates sum to 1,
        // which cancels the diagonal -1.
        result[i][j] = i == j ? -1.0 : 1.0 / (n - 1);
      }
    }
    return result;
  }
}
