package conifer.fastpf;

import fig.basic.UnorderedPair;

import goblin.Taxon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nuts.math.Graphs;
import nuts.math.MutableGraph;

import pty.RootedTree;
import pty.UnrootedTree;
import pty.smc.models.CTMC;

/**
 * An unrooted tree over the first taxa of an order, grown one taxon at a time: the second taxon
 * joins the first by an edge, each later one hangs from a new node put on an edge. The likelihood
 * is computed by pruning towards the first taxon: every other node keeps the message it sends
 * towards it (scaled to sum to one per site, the logs of the scales of the subtree kept apart), so
 * a graft only recomputes the messages on the path from the new taxon to the first one. Particles
 * are never changed once built.
 */
public class FastParticle {
  private final Map<Taxon, double[][]> observations;
  private final CTMC ctmc;
  private final List<Taxon> order;
  private final MutableGraph<Taxon> topology;
  private final Map<UnorderedPair<Taxon, Taxon>, Double> lengths;
  /** Each node's neighbour towards the first taxon */
  private final Map<Taxon, Taxon> parents;
  private final Map<Taxon, double[][]> messages;
  private final Map<Taxon, Double> logScales;
  private final int nTaxa;
  double logLikelihood;

  private FastParticle(FastParticle previous) {
    this.observations = previous.observations;
    this.ctmc = previous.ctmc;
    this.order = previous.order;
    this.topology = new MutableGraph<Taxon>(previous.topology);
    this.lengths = new HashMap<UnorderedPair<Taxon, Taxon>, Double>(previous.lengths);
    this.parents = new HashMap<Taxon, Taxon>(previous.parents);
    this.messages = new HashMap<Taxon, double[][]>(previous.messages);
    this.logScales = new HashMap<Taxon, Double>(previous.logScales);
    this.nTaxa = previous.nTaxa + 1;
  }

  private FastParticle(Map<Taxon, double[][]> observations, CTMC ctmc, List<Taxon> order) {
    this.observations = observations;
    this.ctmc = ctmc;
    this.order = order;
    this.topology = new MutableGraph<Taxon>();
    this.lengths = new HashMap<UnorderedPair<Taxon, Taxon>, Double>();
    this.parents = new HashMap<Taxon, Taxon>();
    this.messages = new HashMap<Taxon, double[][]>();
    this.logScales = new HashMap<Taxon, Double>();
    this.nTaxa = 1;
  }

  /**
   * The tree of the first taxon of the order alone.
   */
  public static FastParticle initFastParticle(Map<Taxon, double[][]> observations, CTMC ctmc, List<Taxon> order) {
    FastParticle result = new FastParticle(observations, ctmc, order);
    result.topology.addVertex(order.get(0));
    result.update(order.get(0));
    return result;
  }

  public RootedTree getTree() {
    return new UnrootedTree(topology, lengths).reRootAtArbitraryInternalNode();
  }

  int nTaxaLeft() {
    return order.size() - nTaxa;
  }

  List<UnorderedPair<Taxon, Taxon>> edges() {
    return new ArrayList<UnorderedPair<Taxon, Taxon>>(Graphs.edgeSet(topology));
  }

  /**
   * Adds the next taxon of the order. If edge is null (only when the tree has one taxon), the new
   * taxon is joined to the first one at distance stemLength; else it hangs at stemLength from a new
   * node on the edge, which keeps its length on the side away from the first taxon and gets
   * newLength on the other side.
   */
  FastParticle graft(UnorderedPair<Taxon, Taxon> edge, double newLength, double stemLength) {
    Taxon leaf = order.get(nTaxa);
    FastParticle result = new FastParticle(this);
    Taxon attach = order.get(0);
    if (edge != null) {
      Taxon child = edge.getSecond().equals(parents.get(edge.getFirst())) ? edge.getFirst() : edge.getSecond();
      Taxon parent = parents.get(child);
      attach = new Taxon("internal_" + leaf);
      result.topology.removeEdge(child, parent);
      result.connect(parent, attach, newLength);
      result.connect(attach, child, result.lengths.remove(new UnorderedPair<Taxon, Taxon>(child, parent)));
    }
    result.connect(attach, leaf, stemLength);
    for (Taxon node = leaf; node != null; node = result.parents.get(node)) {
      result.update(node);
    }
    return result;
  }

  private void connect(Taxon parent, Taxon child, double length) {
    topology.addEdge(parent, child);
    lengths.put(new UnorderedPair<Taxon, Taxon>(parent, child), length);
    parents.put(child, parent);
  }

  /**
   * Recomputes the node's message (or, at the first taxon, the log likelihood) from its
   * observation and the messages of its children.
   */
  private void update(Taxon node) {
    Taxon parent = parents.get(node);
    int nCharacters = ctmc.getInitialDistribution(0).length;
    double[][] observed = observations.get(node);
    double[][] below = new double[ctmc.nSites()][nCharacters];
    double logScale = 0.0;
    for (int site = 0; site < below.length; site++) {
      for (int x = 0; x < nCharacters; x++) {
        below[site][x] = observed == null ? 1.0 : observed[site][x];
      }
    }
    for (Taxon child : topology.nbrs(node)) {
      if (!child.equals(parent)) {
        logScale += logScales.get(child);
        for (int site = 0; site < below.length; site++) {
          for (int x = 0; x < nCharacters; x++) {
            below[site][x] *= messages.get(child)[site][x];
          }
        }
      }
    }
    if (parent == null) {
      for (int site = 0; site < below.length; site++) {
        double[] initial = ctmc.getInitialDistribution(site);
        double sum = 0.0;
        for (int x = 0; x < nCharacters; x++) {
          sum += initial[x] * below[site][x];
        }
        logScale += Math.log(sum);
      }
      logLikelihood = logScale;
      return;
    }
    double length = lengths.get(new UnorderedPair<Taxon, Taxon>(parent, node));
    double[][] message = new double[below.length][nCharacters];
    for (int site = 0; site < below.length; site++) {
      double[][] transitions = ctmc.getTransitionPr(site, length);
      double sum = 0.0;
      for (int x = 0; x < nCharacters; x++) {
        for (int y = 0; y < nCharacters; y++) {
          message[site][x] += transitions[x][y] * below[site][y];
        }
        sum += message[site][x];
      }
      for (int x = 0; x < nCharacters; x++) {
        message[site][x] /= sum;
      }
      logScale += Math.log(sum);
    }
    messages.put(node, message);
    logScales.put(node, logScale);
  }
}
