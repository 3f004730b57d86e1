package conifer.ml.data;

import conifer.data.PhylogeneticData;

import fig.basic.Option;
import fig.basic.Pair;

import goblin.Taxon;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import nuts.io.IO;
import nuts.util.Indexer;

import pty.RootedTree;
import pty.io.Dataset;

/**
 * A DNA alignment, possibly with its tree, in which some observed leaf characters are hidden (made
 * missing) and kept aside to evaluate predictions.
 */
public class PhylogeneticHeldoutDataset {
  private static final String NUCLEOTIDES = "ACGT";

  public RootedTree rootedTree;
  public Dataset obs;
  public Indexer<Character> indexer;
  public HeldOut heldOut;

  public static class PhylogeneticHeldoutDatasetOptions {
    /** FASTA; U is read as T, characters other than A, C, G, T are missing */
    @Option public String alignmentFile = "";
    /** Newick, over the taxa of the alignment; none if empty */
    @Option public String treeFile = "";
    @Option public int maxNSites = Integer.MAX_VALUE;
    /** Probability that an observed leaf character is held out */
    @Option public double holdOutFre = 0.1;
    @Option public Random rand = new Random(1);
  }

  public static class HeldOut {
    /** (taxon, site) to the index of the hidden character */
    public final Map<Pair<Taxon, Integer>, Integer> heldout = new HashMap<Pair<Taxon, Integer>, Integer>();
  }

  public static PhylogeneticHeldoutDataset loadData(PhylogeneticHeldoutDatasetOptions options) {
    PhylogeneticHeldoutDataset result = new PhylogeneticHeldoutDataset();
    Map<Taxon, StringBuilder> sequences = new LinkedHashMap<Taxon, StringBuilder>();
    StringBuilder current = null;
    for (String line : IO.i(options.alignmentFile)) {
      line = line.trim();
      if (line.startsWith(">")) {
        current = new StringBuilder();
        sequences.put(new Taxon(line.substring(1).trim().split("\\s+")[0]), current);
      } else {
        current.append(line.toUpperCase().replace('U', 'T'));
      }
    }
    Map<Taxon, String> msa = new LinkedHashMap<Taxon, String>();
    for (Taxon taxon : sequences.keySet()) {
      StringBuilder sequence = sequences.get(taxon);
      msa.put(taxon, sequence.substring(0, Math.min(options.maxNSites, sequence.length())));
    }
    result.obs = PhylogeneticData.indicators(msa, NUCLEOTIDES);
    result.indexer = new Indexer<Character>();
    for (char c : NUCLEOTIDES.toCharArray()) {
      result.indexer.addToIndex(c);
    }
    result.heldOut = new HeldOut();
    for (Taxon taxon : msa.keySet()) {
      double[][] observed = result.obs.observations().get(taxon);
      for (int site = 0; site < observed.length; site++) {
        int state = NUCLEOTIDES.indexOf(msa.get(taxon).charAt(site));
        if (state >= 0 && options.rand.nextDouble() < options.holdOutFre) {
          result.heldOut.heldout.put(Pair.makePair(taxon, site), state);
          Arrays.fill(observed[site], 1.0);
        }
      }
    }
    if (!options.treeFile.isEmpty()) {
      result.rootedTree = RootedTree.Util.load(new File(options.treeFile));
    }
    return result;
  }
}
