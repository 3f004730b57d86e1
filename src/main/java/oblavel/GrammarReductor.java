/*
 * Reads trees from the file named by the first argument and passes each one through
 * Utils.removeUnaryChains and then simplifyNodes. It prints the result with
 * Trees.PennTreeRenderer.
 */
package oblavel;

import java.io.IOException;

import nuts.util.Tree;
import nuts.util.Trees;

public class GrammarReductor {
  
  public static void main(String[] args) throws IOException {
    for (Tree<String> tree : Trees.readTrees(args[0])) {
      tree = Utils.removeUnaryChains(tree);
      tree = simplifyNodes(tree);
      System.out.println(Trees.PennTreeRenderer.render(tree));
    }
  }
  
  public static Tree<String> simplifyNodes(Tree<String> tree) {
    String[] parts = tree.getLabel().split("[-_>]");
    String label = "XXX";
    if (parts.length > 0) {
      label = parts[0].replaceAll("[@]", "");
      label = collapseOddSymbols(label);
    }
    Tree<String> newTree = new Tree<String>(tree.isLeaf() ? tree.getLabel() : label);
    for (Tree<String> ch : tree.getChildren()) {
      newTree.getChildren().add(simplifyNodes(ch));
    }
    return newTree;
  }
  
  /**
   * Anything that is not one or more capital letters becomes 'XXX', so '-NONE-' (cut to the empty
   * string) and 'S1' both turn into 'XXX'.
   */
  private static String collapseOddSymbols(String symb) {
    if (symb.matches("[A-Z]+")) {
      return symb;
    } else {
      return "XXX";
    }
  }

}
