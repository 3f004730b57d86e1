package oblavel;

import nuts.util.Tree;

public class Utils {

  /** Collapses each chain of unary productions between non-terminals into its top node. */
  public static Tree<String> removeUnaryChains(Tree<String> tree) {
    Tree<String> bottom = tree;
    while (bottom.getChildren().size() == 1 && !bottom.getChildren().get(0).isLeaf()) {
      bottom = bottom.getChildren().get(0);
    }
    Tree<String> result = new Tree<String>(tree.getLabel());
    for (Tree<String> child : bottom.getChildren()) {
      result.getChildren().add(child.isLeaf() ? child : removeUnaryChains(child));
    }
    return result;
  }

}
