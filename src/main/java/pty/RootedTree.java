/*
 * Rooted trees in which every node, internal ones included, is a taxon, with each branch length
 * stored under the child taxon of its edge. The nested helpers build such trees in three ways:
 * simulating a coalescent, rerooting an unrooted tree at its centroid, or parsing Newick text.
 * They also print trees back as Newick, which toString uses, while conversion to unrooted form
 * goes through UnrootedTree.
 */
package pty;

import goblin.Taxon;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import nuts.io.IO;
import nuts.math.Sampling;
import nuts.util.Arbre;

/**
 * A rooted tree over taxa (internal nodes are taxa too), with the length of the branch above each
 * non-root node.
 */
public class RootedTree implements Serializable {
  private static final long serialVersionUID = 1L;
  private final Arbre<Taxon> topology;
  /**
   * Keyed by taxon rather than node, so equal taxa share one length; the root has an entry only
   * when parsed Newick gave it a length.
   */
  private final Map<Taxon, Double> branchLengths;

  public RootedTree(Arbre<Taxon> topology, Map<Taxon, Double> branchLengths) {
    this.topology = topology;
    this.branchLengths = branchLengths;
  }

  public Arbre<Taxon> topology() {
    return topology;
  }

  public Map<Taxon, Double> branchLengths() {
    return branchLengths;
  }

  public UnrootedTree getUnrooted() {
    return UnrootedTree.fromRooted(this);
  }

  @Override
  public String toString() {
    return Util.toNewick(this);
  }

  public static class Util {
    /**
     * Kingman coalescent over the given leaves: two random roots merge after an exponential time
     * of rate k(k-1)/2 when k roots are left; internal nodes are named internal_0, internal_1, ...
     */
    public static RootedTree random(Random rand, Collection<Taxon> leaves) {
      List<Arbre<Taxon>> roots = new ArrayList<Arbre<Taxon>>();
      Map<Taxon, Double> heights = new HashMap<Taxon, Double>();
      for (Taxon leaf : leaves) {
        roots.add(Arbre.arbre(leaf));
        heights.put(leaf, 0.0);
      }
      Map<Taxon, Double> branchLengths = new HashMap<Taxon, Double>();
      double height = 0.0;
      for (int i = 0; roots.size() > 1; i++) {
        int k = roots.size();
        height += Sampling.sampleExponential(rand, 2.0 / (k * (k - 1)));
        List<Arbre<Taxon>> children = new ArrayList<Arbre<Taxon>>();
        // Drawing from k and then from the k-1 left guarantees two distinct roots; with k = 3,
        // indices 2 then 0 take the third root and then the first.
        children.add(roots.remove(rand.nextInt(k)));
        children.add(roots.remove(rand.nextInt(k - 1)));
        Taxon parent = new Taxon("internal_" + i);
        for (Arbre<Taxon> child : children) {
          // A branch spans from the child's height to the merge height: a leaf merged at 0.7 gets
          // 0.7, and that internal node merged again at 1.2 gets 0.5.
          branchLengths.put(child.getContents(), height - heights.get(child.getContents()));
        }
        heights.put(parent, height);
        roots.add(Arbre.arbre(parent, children));
      }
      // An empty leaf collection fails here; a single leaf yields a one-node tree with no branch
      // lengths.
      return new RootedTree(roots.get(0), branchLengths);
    }

    /**
     * Rooted at the node whose removal leaves the smallest largest component.
     */
    public static RootedTree centroidRooting(UnrootedTree tree) {
      Arbre<Taxon> rooted = tree.reRootAtArbitraryInternalNode().topology();
      List<Arbre<Taxon>> nodes = rooted.nodes();
      Map<Taxon, Integer> sizes = new HashMap<Taxon, Integer>();
      // Needs every child to come after its parent in nodes(), so its subtree size is stored
      // before the parent adds it up.
      for (int i = nodes.size() - 1; i >= 0; i--) {
        int size = 1;
        for (Arbre<Taxon> child : nodes.get(i).getChildren()) {
          size += sizes.get(child.getContents());
        }
        sizes.put(nodes.get(i).getContents(), size);
      }
      Taxon centroid = null;
      int best = Integer.MAX_VALUE;
      for (Arbre<Taxon> node : nodes) {
        // Removing a node leaves the part outside its subtree plus one part per child; on path
        // a-b-c rooted at b these give 2 for a, 1 for b and 2 for c, so b wins.
        int largest = nodes.size() - sizes.get(node.getContents());
        for (Arbre<Taxon> child : node.getChildren()) {
          largest = Math.max(largest, sizes.get(child.getContents()));
        }
        // Strict comparison keeps the earliest node in nodes() order on ties.
        if (largest < best) {
          best = largest;
          centroid = node.getContents();
        }
      }
      return tree.reRootAtNode(centroid);
    }

    /**
     * Reads a tree in Newick format; a node without a name gets internal_0, internal_1, ...
     */
    public static RootedTree load(File file) {
      StringBuilder newick = new StringBuilder();
      for (String line : IO.i(file)) {
        newick.append(line);
      }
      // Whitespace inside names is removed too.
      NewickReader reader = new NewickReader(newick.toString().replaceAll("\\s", ""));
      Arbre<Taxon> topology = reader.subtree();
      // peek returns 0 at end of input, so a missing terminator also fails here.
      if (reader.peek() != ';') {
        throw new RuntimeException("';' expected at position " + reader.pos + " of " + file);
      }
      return new RootedTree(topology, reader.branchLengths);
    }

    public static String toNewick(RootedTree tree) {
      StringBuilder result = new StringBuilder();
      toNewick(tree.topology(), tree, result);
      return result.append(";").toString();
    }

    private static void toNewick(Arbre<Taxon> node, RootedTree tree, StringBuilder result) {
      // Children go in parentheses before the name, so root r over a:0.5 and b:0.3 prints as
      // (a:0.5,b:0.3)r; and the root never gets a length.
      if (!node.getChildren().isEmpty()) {
        result.append("(");
        for (int i = 0; i < node.getChildren().size(); i++) {
          if (i > 0) {
            result.append(",");
          }
          toNewick(node.getChildren().get(i), tree, result);
        }
        result.append(")");
      }
      result.append(node.getContents());
      if (node != tree.topology()) {
        result.append(":").append(tree.branchLengths().get(node.getContents()));
      }
    }

    private static class NewickReader {
      private final String input;
      /**
       * Shared cursor into input; nUnnamed numbers nameless nodes in the order their names are
       * reached, which puts children before parents.
       */
      private int pos = 0, nUnnamed = 0;
      private final Map<Taxon, Double> branchLengths = new HashMap<Taxon, Double>();

      private NewickReader(String input) {
        this.input = input;
      }

      private char peek() {
        return pos < input.length() ? input.charAt(pos) : 0;
      }

      private String token() {
        int start = pos;
        // Stops at any delimiter, so the token may be empty, as for an unnamed internal node.
        while (pos < input.length() && "(),:;".indexOf(input.charAt(pos)) < 0) {
          pos++;
        }
        return input.substring(start, pos);
      }

      private Arbre<Taxon> subtree() {
        List<Arbre<Taxon>> children = new ArrayList<Arbre<Taxon>>();
        if (peek() == '(') {
          do {
            pos++;
            children.add(subtree());
          } while (peek() == ',');
          if (peek() != ')') {
            throw new RuntimeException("')' expected at position " + pos);
          }
          pos++;
        }
        String name = token();
        Taxon taxon = new Taxon(name.isEmpty() ? "internal_" + nUnnamed++ : name);
        if (peek() == ':') {
          pos++;
          // An empty or malformed length makes parseDouble throw NumberFormatException; a repeated
          // name overwrites the earlier length.
          branchLengths.put(taxon, Double.parseDouble(token()));
        }
        return Arbre.arbre(taxon, children);
      }
    }
  }
}
