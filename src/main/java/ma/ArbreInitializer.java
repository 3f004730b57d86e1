/*
 * Completes a tree whose leaves carry words: gives every internal language a word and every
 * non-root language the derivation of its word from its parent's. With parameters, an internal
 * language takes the word of one of its children at random and each alignment is drawn from its
 * posterior. With a multiple alignment of the leaves, a column is a character of each language on
 * the paths joining the leaves that have it (it is inserted at their lowest common ancestor),
 * taken from one of those leaves at random, so the tree induces the given alignment.
 */
package ma;

import goblin.DataPrepUtils;
import goblin.DerivationTree.Derivation;
import goblin.DerivationTree.DerivationNode;
import goblin.Taxon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import ma.AffineGapAlignmentSampler.GapAlignmentParams;
import ma.MultiAlignment.LinearizedAlignmentMatrix;

import nuts.util.All2OneMap;
import nuts.util.Arbre;

public class ArbreInitializer {
  private final GapAlignmentParams params;
  private final MultiAlignment alignment;
  private final Random rand;

  public ArbreInitializer(GapAlignmentParams params, Random rand) {
    this.params = params;
    this.alignment = null;
    this.rand = rand;
  }

  public ArbreInitializer(MultiAlignment alignment, Random rand) {
    this.params = null;
    this.alignment = alignment;
    this.rand = rand;
  }

  public Arbre<DerivationNode> init(Arbre<DerivationNode> tree) {
    Arbre<DerivationNode> result = tree.copy();
    if (params != null) {
      DataPrepUtils.fillInWords(result, rand);
      return AffineGapAlignmentSampler.resampleAlignments(result, new All2OneMap<Taxon, GapAlignmentParams>(params), rand);
    }
    LinearizedAlignmentMatrix matrix = alignment.createAlignmentMatrix();
    Map<Arbre<DerivationNode>, List<StringBuilder>> below = new HashMap<Arbre<DerivationNode>, List<StringBuilder>>();
    leafCharacters(result, matrix, below);
    List<StringBuilder> all = below.get(result);
    Map<Arbre<DerivationNode>, int[]> positions = new HashMap<Arbre<DerivationNode>, int[]>();
    for (Arbre<DerivationNode> node : result.nodes()) {
      StringBuilder word = new StringBuilder();
      int[] position = new int[matrix.nCols()];
      for (int c = 0; c < position.length; c++) {
        String chars = below.get(node).get(c).toString();
        boolean aboveInsertion = false;
        for (Arbre<DerivationNode> child : node.getChildren())
          aboveInsertion |= below.get(child).get(c).length() == all.get(c).length();
        position[c] = -1;
        if (chars.length() > 0 && !aboveInsertion) {
          position[c] = word.length();
          word.append(chars.charAt(rand.nextInt(chars.length())));
        }
      }
      positions.put(node, position);
      Derivation d = null;
      if (!node.isRoot()) {
        int[] parent = positions.get(node.getParent());
        int[] ancestors = new int[word.length()];
        for (int c = 0; c < position.length; c++)
          if (position[c] >= 0) ancestors[position[c]] = parent[c];
        d = new Derivation(ancestors, node.getParent().getContents().getWord(), word.toString());
      }
      node.setContents(new DerivationNode(node.getContents().getLanguage(), word.toString(), d));
    }
    return result;
  }

  /** For each node and column, the characters of the leaves below it. */
  private static void leafCharacters(Arbre<DerivationNode> node, LinearizedAlignmentMatrix matrix,
      Map<Arbre<DerivationNode>, List<StringBuilder>> below) {
    List<StringBuilder> chars = new ArrayList<StringBuilder>();
    for (int c = 0; c < matrix.nCols(); c++)
      chars.add(new StringBuilder());
    below.put(node, chars);
    if (node.getChildren().isEmpty()) {
      int row = 0;
      while (!matrix.langAt(row).equals(node.getContents().getLanguage()))
        if (++row == matrix.nRows())
          throw new RuntimeException("No row for " + node.getContents().getLanguage() + " in the alignment");
      for (int c = 0; c < matrix.nCols(); c++)
        if (matrix.charAt(row, c) != MultiAlignment.GAP) chars.get(c).append(matrix.charAt(row, c));
    }
    for (Arbre<DerivationNode> child : node.getChildren()) {
      leafCharacters(child, matrix, below);
      for (int c = 0; c < matrix.nCols(); c++)
        chars.get(c).append(below.get(child).get(c));
    }
  }
}
