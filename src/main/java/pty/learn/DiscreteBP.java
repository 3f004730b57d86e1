package pty.learn;

import goblin.Taxon;

import java.util.HashMap;
import java.util.Map;

import nuts.math.GMFct;
import nuts.math.GMFctUtils;
import nuts.math.MutableGraph;
import nuts.math.TabularGMFct;
import nuts.math.TreeSumProd;
import nuts.util.Arbre;

import pty.RootedTree;
import pty.io.Dataset;
import pty.smc.models.CTMC;

/**
 * The characters of one site on a tree as a pairwise graphical model, for sum-product.
 */
public class DiscreteBP {
  /**
   * The root's potential is the chain's initial distribution, each edge's the transition
   * probabilities over its branch, each observed taxon's its indicator vector at the site.
   */
  public static GMFct<Taxon> toGraphicalModel(RootedTree tree, CTMC ctmc, Dataset data, int site) {
    double[] initial = ctmc.getInitialDistribution(site);
    MutableGraph<Taxon> graph = new MutableGraph<Taxon>();
    Map<Taxon, Integer> nStates = new HashMap<Taxon, Integer>();
    for (Arbre<Taxon> node : tree.topology().nodes()) {
      graph.addVertex(node.getContents());
      nStates.put(node.getContents(), initial.length);
      if (!node.isRoot()) {
        graph.addEdge(node.getParent().getContents(), node.getContents());
      }
    }
    TabularGMFct<Taxon> result = GMFctUtils.ones(graph, nStates);
    for (Arbre<Taxon> node : tree.topology().nodes()) {
      Taxon taxon = node.getContents();
      double[][] observed = data.observations().get(taxon);
      for (int s = 0; s < initial.length; s++) {
        result.set(taxon, s, (observed == null ? 1.0 : observed[site][s]) * (node.isRoot() ? initial[s] : 1.0));
      }
      if (!node.isRoot()) {
        double[][] transitions = ctmc.getTransitionPr(site, tree.branchLengths().get(taxon));
        for (int s1 = 0; s1 < initial.length; s1++) {
          for (int s2 = 0; s2 < initial.length; s2++) {
            result.set(node.getParent().getContents(), taxon, s1, s2, transitions[s1][s2]);
          }
        }
      }
    }
    return result;
  }

  /**
   * Posterior marginals of every node and every (parent, child) pair at the site.
   */
  public static GMFct<Taxon> posteriorMarginalTransitions(RootedTree tree, CTMC ctmc, Dataset data, int site) {
    return new TreeSumProd<Taxon>(toGraphicalModel(tree, ctmc, data, site)).moments();
  }
}
