package oblavel;

import nuts.util.Tree;

public class Utils {

  /** Replaces each chain of unary productions between non-terminals by its lowest node. */
  public static Tree<String> removeUnaryChains(Tree<String> tree) {
    while (tree.getChildren().size() == 1 && !tree.getChildren().get(0).isLeaf()) {
      tree = tree.getChildren().get(0);
    }
    Tree<String> result = new Tree<String>(tree.getLabel());
    for (Tree<String> child : tree.getChildren()) {
      result.getChildren().add(removeUnaryChains(child));
    }
    return result;
  }

}
