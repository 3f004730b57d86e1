/*
 * Counts the distinct labels of internal nodes over a treebank. Leaf labels are ignored, and the
 * set removes duplicates, so nNonTerm is the number of different non-terminals.
 */
package oblavel;

import java.util.HashSet;
import java.util.Set;

import nuts.util.Tree;

public class Grammar {

  /** Indexes the non-terminals (labels of the internal nodes) of a treebank. */
  public static GrammarIndex loadGrammarIndex(Iterable<Tree<String>> trees) {
    GrammarIndex index = new GrammarIndex();
    for (Tree<String> tree : trees) {
      for (Tree<String> node : tree.getPreOrderTraversal()) {
        if (!node.isLeaf()) {
          index.nonTerms.add(node.getLabel());
        }
      }
    }
    return index;
  }

  public static class GrammarIndex {
    private final Set<String> nonTerms = new HashSet<String>();

    public int nNonTerm() {
      return nonTerms.size();
    }
  }

}
