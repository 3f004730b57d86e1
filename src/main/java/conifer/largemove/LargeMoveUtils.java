package conifer.largemove;

import fig.basic.Pair;

import goblin.Taxon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import nuts.math.Graph;
import nuts.util.Arbre;

import pty.RootedTree;
import pty.UnrootedTree;

public class LargeMoveUtils {
  public static int shuffle(int current, int first, int second) {
    if (current == first) {
      return second;
    } else if (current == second) {
      return first;
    } else {
      return current;
    }
  }

  public static RootedTree nextRooting(UnrootedTree unrooted, Random rand) {
    Graph<Taxon> topology = unrooted.getTopology();
    if (topology.vertexSet().size() == 2) {
      throw new RuntimeException("Not supported");
    }
    List<Taxon> taxa = new ArrayList<Taxon>(topology.vertexSet());
    Collections.sort(taxa);
    for (int i = 0; i < 1000; i++) {
      Taxon current = taxa.get(rand.nextInt(taxa.size()));
      if (topology.nbrs(current).size() > 1) {
        return unrooted.reRootAtNode(current);
      }
    }
    throw new RuntimeException();
  }

  static Taxon[] originalTaxonOrder(Taxon parent,
                                    Graph<Taxon> topology,
                                    Pair<Arbre<Taxon>, Arbre<Taxon>> edge) {
    // Neighbours of each end of the edge, excluding the other end; the parent, if any, is moved
    // to the front of the upper neighbours.
    List<Taxon>[] nbrs = new List[] {new ArrayList<Taxon>(
        topology.nbrs(edge.getFirst().getContents())), new ArrayList<Taxon>(
        topology.nbrs(edge.getSecond().getContents()))};
    // Drop the other end of the edge and sort
    for (int i = 0; i < 2; i++) {
      List<Taxon> nbr = nbrs[i];
      if (!nbr.remove(
          i == 0 ? edge.getSecond().getContents() : edge.getFirst().getContents())) {
        throw new RuntimeException();
      }
      Collections.sort(nbr);
    }
    if (parent != null) {
      if (!nbrs[0].get(0).equals(parent)) {
        Collections.swap(nbrs[0], 0, nbrs[0].indexOf(parent));
      }
      if (!nbrs[0].get(0).equals(parent)) {
        throw new RuntimeException();
      }
    }

    Taxon[] result = new Taxon[4];
    // Upper neighbours fill slots 0-1 and lower ones slots 2-3; a missing neighbour stays null,
    // except that a root with a single upper neighbour puts it in slot 1, where it can be exchanged.
    int topSize = nbrs[0].size();
    int botSize = nbrs[1].size();
    for (int i = 0; i < 2; i++) {
      int resultIndex = 2 * i;
      if (topSize == 2 && (botSize == 2 || botSize == 0)) {
      } else if (topSize == 1 && (botSize == 2 || botSize == 0)) {
        if (i == 0 && parent == null) {
          result[resultIndex++] = null;
        }
      } else if (topSize == 2 && botSize == 1) {
      } else {
        throw new RuntimeException();
      }
      for (Taxon t : nbrs[i]) {
        result[resultIndex++] = t;
      }
    }
    return result;
  }
}
