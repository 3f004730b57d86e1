/*
 * Reads a Newick tree, hangs it from a chosen node label, collapses single-child chains and prints
 * the result. Rerooting first turns parent-child label pairs into an undirected adjacency map,
 * then walks outward from the new root and drops, at each step, the neighbour it came from. Nodes
 * are identified only by label, so labels must be unique.
 */
package goblin;

import fig.basic.IOUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ma.newick.NewickParser;
import ma.newick.ParseException;

import nuts.tui.FancyTreeRenderer;
import nuts.util.Tree;

public class Reroot {

  public static void main(String[] args) throws ParseException {
    if (args.length !=2) {
      System.out.println("goblin.Reroot <newick_file> <root_lang>");
      return;
    }

    Tree<String> tree = new NewickParser(IOUtils.openInHard(args[0])).parse();
    tree = reroot(tree, args[1]);
    tree = removeChains(tree);
    // If the chosen root was a leaf, its only neighbour becomes its single child; removeChains
    // then returns that neighbour's subtree, and this line renames it to the requested label.
    tree.setLabel(args[1]);
    System.err.println(FancyTreeRenderer.println(tree));
    System.out.println(tree.toString());
  }

  private static Tree<String> reroot(Tree<String> tree, String string) {
    AdjRelns<String> adjR = adjSets(tree);
    return reroot(adjR, string, null);
  }
  
  /** 
   * When you reroot, you have to be careful with chains going from a node to a single 
   * child.
   */
  public static <T> Tree<T> removeChains(Tree<T> tree) {
    // A node with one child is replaced by its child's collapsed subtree, so a chain a→b→c where c
    // has two children becomes c.
    if (tree.getChildren().size() == 1)
      return removeChains(tree.getChildren().get(0));
    
    List<Tree<T>> children = new ArrayList<Tree<T>>();
    for (Tree<T> child : tree.getChildren())
      children.add(removeChains(child));
    
    return new Tree<T>(tree.getLabel(), children);
  }
  
  private static <T> Tree<T> reroot(AdjRelns<T> adjR, T current, T parent) {
    Set<T> nhbrs = adjR.relns.get(current);
    // The shared neighbour set is changed in place, so an AdjRelns can back only one walk. A root
    // label that is in no edge gives a null set and a NullPointerException.
    if (parent != null)
      nhbrs.remove(parent);
    List<Tree<T>> children = new ArrayList<Tree<T>>();
    for (T elt : nhbrs)
      children.add(reroot(adjR, elt, current));
    return new Tree<T>(current, children);
  }

  public static <T> AdjRelns<T> adjSets(Tree<T> t) {
    AdjRelns<T> relns = new AdjRelns<T>();
    adjSets(t, relns);
    return relns;
  }

  
  /**
   * Each parent-child edge is recorded in both directions through add.
   */
  public static <T> void adjSets(Tree<T> t, AdjRelns<T> result) {
    for (Tree<T> child : t.getChildren()) {
      result.add(t.getLabel(), child.getLabel());
      adjSets(child, result);
    }
  }

  public static class AdjRelns<T> {
    Map<T, Set<T>> relns;
    public AdjRelns() {
      relns = new HashMap<T, Set<T>>();
    }
    public void add(T x, T y) {
      _add(x,y);
      _add(y,x);
    }
    public void _add(T x, T y) {
      Set<T> set = relns.get(x);
      if (set == null) {
        set = new HashSet<T>();
        relns.put(x, set);
      }
      set.add(y);
    }
  }

}
