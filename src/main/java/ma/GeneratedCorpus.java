/*
 * A benchmark simulated with TKF91: for each entry, a random binary topology over nTaxa leaves
 * (pairs of subtrees joined at random) with exponential branch lengths, a uniform random root
 * sequence, and the evolution of each sequence from its parent's; the reference alignment is the
 * one the simulated derivations induce on the leaves.
 */
package ma;

import fig.basic.Option;

import goblin.CognateId;
import goblin.DerivationTree.Derivation;
import goblin.DerivationTree.DerivationNode;
import goblin.Taxon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import ma.AffineGapAlignmentSampler.GapAlignmentParams;
import ma.AffineGapAlignmentSampler.State;

import nuts.math.Sampling;
import nuts.util.Arbre;
import nuts.util.Tree;

import pepper.Encodings;

/**
 * Each entry fills all three inherited maps under the id generated-e, so every generated entry is
 * listed by intersectedIds.
 */
public class GeneratedCorpus extends BioCorpus {
  public static class GeneratedCorpusOptions {
    @Option public int nEntries = 10;
    @Option public int nTaxa = 4;
    @Option public int rootLength = 20;
    @Option public double meanBranchLength = 0.5;
    @Option public SequenceType sequenceType = SequenceType.PROTEIN;
    /**
     * The default generator is seeded with 1, so with default options each run draws the same
     * corpus.
     */
    @Option public Random random = new Random(1);
  }

  private final SequenceType type;

  public GeneratedCorpus(GeneratedCorpusOptions options) {
    type = options.sequenceType;
    Random rand = options.random;
    // The alphabet is every phoneme of the encodings except the boundary phone, in id order; root
    // words and inserted or substituted characters are drawn from it.
    StringBuilder alphabet = new StringBuilder();
    try {
      Encodings enc = type.encodings(false);
      for (int p = 0; p < enc.getNumberOfPhonemes(); p++)
        if (p != enc.getBoundaryPhoneId()) alphabet.append(enc.phoneId2Char(p));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    for (int e = 0; e < options.nEntries; e++) {
      CognateId id = new CognateId("generated-" + e);
      List<Tree<String>> roots = new ArrayList<Tree<String>>();
      for (int t = 0; t < options.nTaxa; t++)
        roots.add(new Tree<String>("t" + t));
      // Each pass removes two random roots and adds their parent. With nTaxa = 4 the label is
      // computed after the removals, when 2, 1 and 0 roots remain, giving internal_2, internal_3
      // and internal_4. With one taxon there is no join; at least one taxon is needed for
      // roots.get(0).
      while (roots.size() > 1) {
        List<Tree<String>> children = new ArrayList<Tree<String>>();
        children.add(roots.remove(rand.nextInt(roots.size())));
        children.add(roots.remove(rand.nextInt(roots.size())));
        roots.add(new Tree<String>("internal_" + (options.nTaxa - roots.size()), children));
      }
      Map<Taxon, Double> lengths = new HashMap<Taxon, Double>();
      StringBuilder root = new StringBuilder();
      for (int i = 0; i < options.rootLength; i++)
        root.append(alphabet.charAt(rand.nextInt(alphabet.length())));
      // The root node takes the label of the topology's root and a uniform word of rootLength
      // characters; it has no derivation.
      Arbre<DerivationNode> tree = Arbre.arbre(new DerivationNode(new Taxon(roots.get(0).getLabel()), root.toString()));
      evolve(roots.get(0), tree, lengths, options.meanBranchLength, alphabet.toString(), rand);
      topologies.put(id, roots.get(0));
      branchLengths.put(id, lengths);
      // The reference alignment comes from the simulated derivations, so it holds only the leaves'
      // words.
      alignments.put(id, MultiAlignment.inducedMultiAlignment(tree));
    }
  }

  /**
   * Walks the topology in preorder. For each child it draws the branch length with
   * Sampling.sampleExponential and meanBranchLength, derives the child's word from this node's
   * word with TKF parameters compiled for that length, and attaches the child node before
   * recursing, so a word always exists before its children's are derived.
   */
  private void evolve(Tree<String> topology, Arbre<DerivationNode> node, Map<Taxon, Double> lengths,
      double meanBranchLength, String alphabet, Random rand) {
    for (Tree<String> child : topology.getChildren()) {
      Taxon lang = new Taxon(child.getLabel());
      lengths.put(lang, Sampling.sampleExponential(rand, meanBranchLength));
      Derivation d = derive(node.getContents().getWord(), type.defaultTKFParams().compile(lengths.get(lang)), alphabet, rand);
      Arbre<DerivationNode> childNode = Arbre.arbre(new DerivationNode(lang, d.getCurrentWord(), d));
      node.addLeaves(childNode);
      evolve(child, childNode, lengths, meanBranchLength, alphabet, rand);
    }
  }

  /** Steps drawn one after another, each in proportion to its weight given the top word. */
  private static Derivation derive(String top, GapAlignmentParams params, String alphabet, Random rand) {
    StringBuilder bot = new StringBuilder();
    List<Integer> ancestors = new ArrayList<Integer>();
    State from = State.MATCH;
    int i = 0;
    while (from != State.END) {
      List<State> states = new ArrayList<State>();
      List<Character> chars = new ArrayList<Character>();
      List<Double> weights = new ArrayList<Double>();
      // INSERT is always a candidate; MATCH and DELETE only while top characters remain; every
      // other state, END among them, only when none remain. Emitting states contribute one
      // candidate per alphabet character, scored with that character appended to the bottom word.
      for (State to : State.values())
        if (to == State.INSERT || (to == State.MATCH || to == State.DELETE) == (i < top.length()))
          for (char c : (emits(to) ? alphabet : "-").toCharArray()) {
            states.add(to);
            chars.add(c);
            weights.add(Math.exp(params.logWeight(from, to, top, i, emits(to) ? bot.toString() + c : bot.toString(), bot.length())));
          }
      int k = Sampling.sample(rand, weights);
      from = states.get(k);
      // A MATCH records the top position it copies and an INSERT records -1. For top "AB", the
      // steps MATCH, DELETE, END give a one-character bottom word with ancestors [0].
      if (emits(from)) {
        bot.append(chars.get(k));
        ancestors.add(from == State.MATCH ? i : -1);
      }
      if (from == State.MATCH || from == State.DELETE) i++;
    }
    int[] result = new int[ancestors.size()];
    for (int j = 0; j < result.length; j++)
      result[j] = ancestors.get(j);
    return new Derivation(result, top, bot.toString());
  }

  /**
   * Only MATCH and INSERT add a bottom character; DELETE consumes a top character without one.
   */
  private static boolean emits(State s) {
    return s == State.MATCH || s == State.INSERT;
  }

  @Override
  public SequenceType getType() {
    return type;
  }
}
