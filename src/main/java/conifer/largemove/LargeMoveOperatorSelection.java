/*
 * Chooses which rooted edges a local-move round visits, and builds the grid of branch lengths
 * tried on each edge. allEdges lists every parent-child pair in preorder.
 * randomNonTerminalEdgesInPreorder walks the tree once, passing down a block counter that keeps
 * chosen edges apart. Children are always sorted by taxon first, so with a fixed Random the
 * results repeat exactly.
 */
package conifer.largemove;

import conifer.Phylogeny;
import conifer.data.DataModel;
import conifer.data.DataOptions;
import conifer.data.PhylogeneticData;

import fig.basic.Pair;

import goblin.Taxon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import nuts.util.Arbre;

/**
 * Selects the edges on which large moves operate, and the branch lengths tried on them.
 */
public class LargeMoveOperatorSelection {
  /**
   * @return originalBL scaled by modifier^k, for k from -nBLExpansions to nBLExpansions
   */
  public static double[] branchLengthPerturbations(int nBLExpansions, double modifier,
                                                   double originalBL) {
    // Example: nBLExpansions 2 gives 5 lengths, with the original at index 2, the middle index
    // that invertBLIndex in the kernel mirrors around.
    int size = 1 + nBLExpansions * 2;
    double[] result = new double[size];
    for (int i = 0; i < size; i++) {
      // With modifier 1.2 and originalBL 1, the grid is 0.694, 0.833, 1, 1.2, 1.44, each step a
      // factor of 1.2.
      result[i] = originalBL * Math.pow(modifier, i - nBLExpansions);
    }
    return result;
  }

  /**
   * Includes the edges down to leaves; the list is in preorder, parent before child.
   */
  public static List<Pair<Arbre<Taxon>, Arbre<Taxon>>> allEdges(Arbre<Taxon> topology) {
    List<Pair<Arbre<Taxon>, Arbre<Taxon>>> result = new ArrayList<Pair<Arbre<Taxon>, Arbre<Taxon>>>();
    allEdges(topology, result);
    return result;
  }

  private static void allEdges(Arbre<Taxon> node,
                               List<Pair<Arbre<Taxon>, Arbre<Taxon>>> result) {
    List<Arbre<Taxon>> allChildren = new ArrayList<Arbre<Taxon>>(node.getChildren());
    // Sorting children by taxon fixes the order regardless of how the tree stores them.
    sort(allChildren);
    for (Arbre<Taxon> child : allChildren) {
      result.add(Pair.makePair(node, child));
      allEdges(child, result);
    }
  }

  /**
   * Generates a 20-taxon dataset and prints its tree and one random edge selection.
   */
  public static void main(String[] args) {
    Random rand = new Random(1);
    DataOptions to = new DataOptions();
    to.generatingTreeOptions.nTaxa = 20;
    PhylogeneticData data2 = DataModel.GENERATED.loadDataset(to);
    Phylogeny p = data2.getPhylogeny();
    System.out.println(p);
    System.out.println(randomNonTerminalEdgesInPreorder(rand, p.getRooted().topology()));
  }

  /**
   * Picks non-terminal edges in preorder; nodes near an already picked edge are blocked from
   * picking.
   */
  public static List<Pair<Arbre<Taxon>, Arbre<Taxon>>> randomNonTerminalEdgesInPreorder(Random rand,
                                                                                        Arbre<Taxon> topology) {
    List<Pair<Arbre<Taxon>, Arbre<Taxon>>> result = new ArrayList<Pair<Arbre<Taxon>, Arbre<Taxon>>>();
    randomNonTerminalEdges(rand, topology,
        0, result);
    return result;
  }

  private static void sort(List<Arbre<Taxon>> allChildren) {
    Collections.sort(allChildren, new Comparator<Arbre<Taxon>>() {
      @Override public int compare(Arbre<Taxon> o1, Arbre<Taxon> o2) {
        // Orders nodes by their taxa.
        return o1.getContents().compareTo(o2.getContents());
      }
    });
  }

  /**
   * @param blocks  0,1, or 2; how many more generations is it blocked from adopting
   * @param results receives the selected edges
   */
  private static void randomNonTerminalEdges(Random rand, Arbre<Taxon> topology,
                                             int blocks,
                                             List<Pair<Arbre<Taxon>, Arbre<Taxon>>> results) {
    // Only 0, 1 or 2 are valid block counts.
    if (blocks != 0 && blocks != 1 && blocks != 2) {
      throw new RuntimeException();
    }
    // An unblocked node adopts one random non-terminal child; the adopted child is blocked for two
    // generations, the other children for one.
    List<Arbre<Taxon>> allChildren = new ArrayList<Arbre<Taxon>>(topology.getChildren());
    sort(allChildren);
    int pickedChildIndex = -1;
    // Trace: the root picks child A, so A gets 2 and A's children get 1, and neither picks. The
    // root's other children get 1 and cannot pick, but their children get 0 and may. No two picked
    // edges therefore share a node.
    if (blocks == 0) {
      List<Integer> candidates = new ArrayList<Integer>();
      for (int i = 0; i < allChildren.size(); i++) {
        Arbre<Taxon> child = allChildren.get(i);
        if (!child.getChildren().isEmpty()) {
          candidates.add(i);
        }
      }
      if (!candidates.isEmpty()) {
        // Uniform among the internal children; leaf children never start a picked edge.
        int indexIndex = rand.nextInt(candidates.size());
        pickedChildIndex = candidates.get(indexIndex);
        results.add(Pair.makePair(topology, allChildren.get(pickedChildIndex)));
      }
    }

    // Every child is visited, picked or not, so the whole tree is walked.
    for (int i = 0; i < allChildren.size(); i++) {
      int cBlocks = -1;
      if (pickedChildIndex == i) {
        cBlocks = 2;
      } else if (blocks == 0) {
        cBlocks = 1;
      } else {
        cBlocks = blocks - 1;
      }
      randomNonTerminalEdges(rand, allChildren.get(i), cBlocks, results);
    }
  }

  /**
   * Picks a uniformly random edge whose lower node is internal.
   */
  public static Pair<Arbre<Taxon>, Arbre<Taxon>> randomNonTerminalEdge(Random rand,
                                                                       Arbre<Taxon> topology) {
    // Only nodes that are neither the root nor a leaf qualify; each one names the edge up to its
    // parent.
    List<Arbre<Taxon>> validSubtrees = new ArrayList<Arbre<Taxon>>();
    for (Arbre<Taxon> subtree : topology.nodes()) {
      if (!subtree.isRoot() && !subtree.getChildren().isEmpty()) {
        validSubtrees.add(subtree);
      }
    }
    sort(validSubtrees);
    // Random.nextInt throws on an empty list, so the tree needs at least one such node.
    int index = rand.nextInt(validSubtrees.size());
    Arbre<Taxon> picked = validSubtrees.get(index);
    return Pair.makePair(picked.getParent(), picked);
  }
}
