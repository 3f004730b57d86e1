package conifer.multicategories;

import galvavia.algo.FactorGraphSumProduct;
import galvavia.factor.FactorGraph;
import galvavia.factor.SimpleFactorGraph;
import galvavia.factor.multisitecat.MSCBinaryScaledFactor;
import galvavia.factor.multisitecat.MSCUnaryScaledFactor;

import goblin.Taxon;

import nuts.math.RateMtxUtils;
import nuts.util.Arbre;
import nuts.util.CollUtils;

import pty.Observations;
import pty.RootedTree;

/**
 * The likelihood of the observations on a rooted tree as a factor graph over the nodes, whose
 * variable at each site is the pair (category, character). The root's factor holds the category
 * prior times the category's stationary distribution, each observed node's factor its observation,
 * and each edge the category's transition probabilities over the branch. Observations of taxa that
 * are not in the tree are ignored.
 */
public class PhylogeneticFactorGraph {
  public final RootedTree tree;
  public final PhylogenyPotentials potentials;
  public final Observations observations;
  public final int nSites;
  public final int nCharacters;

  private final SimpleFactorGraph<Taxon> factorGraph = new SimpleFactorGraph<Taxon>();
  private FactorGraphSumProduct<Taxon> sumProduct = null;

  public PhylogeneticFactorGraph(RootedTree tree, PhylogenyPotentials potentials, Observations observations) {
    this.tree = tree;
    this.potentials = potentials;
    this.observations = observations;
    this.nSites = CollUtils.pick(observations.observations().values()).length;
    this.nCharacters = potentials.rateMatrices[0].length;
    for (Arbre<Taxon> node : tree.topology().nodes()) {
      Taxon taxon = node.getContents();
      factorGraph.addUnary(taxon, MSCUnaryScaledFactor.buildFactor(unary(node)));
      if (!node.isRoot()) {
        Taxon parent = node.getParent().getContents();
        double branchLength = tree.branchLengths().get(taxon);
        factorGraph.addBinary(parent, taxon, getBinaryFactor(branchLength, false));
        factorGraph.addBinary(taxon, parent, getBinaryFactor(branchLength, true));
      }
    }
  }

  public static PhylogeneticFactorGraph createSingleCategoryFromStationaryProcess(RootedTree tree,
                                                                                  double[][] rateMtx,
                                                                                  Observations observations) {
    return new PhylogeneticFactorGraph(tree, new PhylogenyPotentials(new double[] {1.0},
        new double[][][] {rateMtx}, new double[][] {RateMtxUtils.getStationaryDistribution(rateMtx)}, 0.0),
        observations);
  }

  private double[][][] unary(Arbre<Taxon> node) {
    int nCategories = potentials.categoryPriors.length;
    double[][] observed = observations.observations().get(node.getContents());
    double error = potentials.observationErrorProbability;
    double[][][] result = new double[nSites][nCategories][nCharacters];
    for (int site = 0; site < nSites; site++) {
      for (int c = 0; c < nCategories; c++) {
        for (int x = 0; x < nCharacters; x++) {
          double value = observed == null ? 1.0 : (1.0 - error) * observed[site][x] + error / nCharacters;
          if (node.isRoot()) {
            value *= potentials.categoryPriors[c] * potentials.stationaryDistributions[c][x];
          }
          result[site][c][x] = value;
        }
      }
    }
    return result;
  }

  /**
   * Transition probabilities of each category over the branch, as the factor of messages going from
   * the parent to the child, or from the child to the parent if childToParent.
   */
  public MSCBinaryScaledFactor getBinaryFactor(double branchLength, boolean childToParent) {
    int nCategories = potentials.rateMatrices.length;
    double[][][] result = new double[nCategories][nCharacters][nCharacters];
    for (int c = 0; c < nCategories; c++) {
      double[][] transitions = RateMtxUtils.marginalTransitionMtx(potentials.rateMatrices[c], branchLength);
      for (int parentState = 0; parentState < nCharacters; parentState++) {
        for (int childState = 0; childState < nCharacters; childState++) {
          if (childToParent) {
            result[c][parentState][childState] = transitions[parentState][childState];
          } else {
            result[c][childState][parentState] = transitions[parentState][childState];
          }
        }
      }
    }
    return new MSCBinaryScaledFactor(result);
  }

  public FactorGraph<Taxon> getFactorGraph() {
    return factorGraph;
  }

  public FactorGraphSumProduct<Taxon> getSumProductPosteriorCalculator() {
    if (sumProduct == null) {
      sumProduct = new FactorGraphSumProduct<Taxon>();
      sumProduct.init(factorGraph);
    }
    return sumProduct;
  }

  public PhylogeneticFactorGraph createWithNewTopology(RootedTree tree) {
    return new PhylogeneticFactorGraph(tree, potentials, observations);
  }

  public MSCUnaryScaledFactor getNodePosterior(Taxon node) {
    return (MSCUnaryScaledFactor) getSumProductPosteriorCalculator().moment(node);
  }

  /**
   * Posterior probability of each character at the node and site, categories summed out.
   */
  public double[] posteriorOverCharacters(Taxon node, int site) {
    MSCUnaryScaledFactor posterior = getNodePosterior(node);
    double[] result = new double[nCharacters];
    for (int c = 0; c < posterior.nCategories; c++) {
      for (int x = 0; x < nCharacters; x++) {
        result[x] += posterior.get(site, c, x);
      }
    }
    return result;
  }
}
