/*
 * Turns DNA data into a coalescent SMC kernel. The data is either simulated along a random tree or
 * read from a FASTA file. Both ways fill a map from taxon to an nSites-by-4 table, one row per
 * site and one column per nucleotide: 1.0 marks a state the taxon may have at that site and 0.0
 * one it cannot. The map is then wrapped by kernel() into a PriorPriorKernel that starts from a
 * fast initial partial state under the DNA chain.
 */
package ev.ex;

import conifer.data.PhylogeneticData;

import goblin.Taxon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import nuts.io.IO;
import nuts.math.Sampling;
import nuts.util.Arbre;

import pty.RootedTree;
import pty.io.Dataset;
import pty.smc.PartialCoalescentState;
import pty.smc.ParticleKernel;
import pty.smc.PriorPriorKernel;
import pty.smc.models.CTMC;

/**
 * Coalescent SMC kernels (prior proposals) over DNA data under the K2P chain.
 */
public class GetPhylogeneticKernel {
  /**
   * Data simulated along a random coalescent tree over taxa t0, t1, ...; the seed is fixed, so
   * every process of a distributed run gets the same data.
   */
  public static ParticleKernel<PartialCoalescentState> getPhyloKernel(int nTax, int nSites) {
    Random rand = new Random(1);
    List<Taxon> taxa = new ArrayList<Taxon>();
    for (int i = 0; i < nTax; i++) {
      taxa.add(new Taxon("t" + i));
    }
    RootedTree tree = RootedTree.Util.random(rand, taxa);
    CTMC ctmc = CTMC.SimpleCTMC.dnaCTMC(nSites);
    Map<Taxon, Integer> states = new HashMap<Taxon, Integer>();
    Map<Taxon, double[][]> observations = new LinkedHashMap<Taxon, double[][]>();
    for (Taxon taxon : taxa) {
      observations.put(taxon, new double[nSites][4]);
    }
    for (int site = 0; site < nSites; site++) {
      for (Arbre<Taxon> node : tree.topology().nodes()) {
        // The root draws from the chain's initial distribution; any other node draws from the
        // transition row of its parent's state, over the node's own branch length.
        double[] prs = node.isRoot() ? ctmc.getInitialDistribution(site)
            : ctmc.getTransitionPr(site, tree.branchLengths().get(node.getContents()))[states.get(node.getParent().getContents())];
        List<Double> prList = new ArrayList<Double>();
        for (double pr : prs) {
          prList.add(pr);
        }
        states.put(node.getContents(), Sampling.sample(rand, prList));
      }
      // Only the given taxa are observed, never the tree's inner nodes. Each site row gets a
      // single 1.0, at the sampled state.
      for (Taxon taxon : taxa) {
        observations.get(taxon)[site][states.get(taxon)] = 1.0;
      }
    }
    return kernel(observations, nSites);
  }

  /**
   * The first nTax sequences of an aligned FASTA file; A, C, G and T (or U) are observed, any other
   * symbol is missing.
   */
  public static ParticleKernel<PartialCoalescentState> getPhyloKernel(int nTax, String datafile) {
    Map<Taxon, StringBuilder> sequences = new LinkedHashMap<Taxon, StringBuilder>();
    StringBuilder current = null;
    for (String line : IO.i(datafile)) {
      line = line.trim();
      if (line.startsWith(">")) {
        // Stops at the first header after nTax sequences, so later records are never read.
        if (sequences.size() == nTax) {
          break;
        }
        current = new StringBuilder();
        // The taxon name is the header text after '>' up to the first whitespace, e.g. ">t7
        // sample" gives "t7".
        sequences.put(new Taxon(line.substring(1).trim().split("\\s+")[0]), current);
      } else {
        current.append(line);
      }
    }
    // The first sequence fixes nSites; any sequence shorter than it throws in charAt below.
    int nSites = sequences.values().iterator().next().length();
    Map<Taxon, double[][]> observations = new LinkedHashMap<Taxon, double[][]>();
    for (Taxon taxon : sequences.keySet()) {
      double[][] observed = new double[nSites][4];
      for (int site = 0; site < nSites; site++) {
        char c = Character.toUpperCase(sequences.get(taxon).charAt(site));
        int state = c == 'U' ? 3 : "ACGT".indexOf(c);
        for (int s = 0; s < 4; s++) {
          // A missing symbol such as 'N' gives state -1 and the row [1,1,1,1], so every nucleotide
          // stays possible; 'g' gives state 2 and the row [0,0,1,0].
          observed[site][s] = state < 0 || state == s ? 1.0 : 0.0;
        }
      }
      observations.put(taxon, observed);
    }
    return kernel(observations, nSites);
  }

  private static ParticleKernel<PartialCoalescentState> kernel(Map<Taxon, double[][]> observations, int nSites) {
    Dataset data = PhylogeneticData.dataset(observations, nSites, 4);
    return new PriorPriorKernel(PartialCoalescentState.initFastState(data, CTMC.SimpleCTMC.dnaCTMC(nSites)));
  }
}
