/*
 * Scores local alternatives around one rooted edge from sum-product messages the factor graph
 * already holds, without running inference on each candidate tree.
 * LargeMoveUtils.originalTaxonOrder lays out the edge's neighbouring taxa in a MicroGibbsResult.
 * For each configuration, each end of the edge multiplies the messages from the neighbours that
 * configuration places beside it with its own unary factor. The two products are then joined
 * through one binary factor per candidate branch length, and the log norm of each join is that
 * candidate's score.
 */
package conifer.largemove;

import conifer.multicategories.PhylogeneticFactorGraph;

import galvavia.factor.FactorUtils;
import galvavia.factor.UnaryFactor;
import galvavia.factor.multisitecat.MSCBinaryScaledFactor;

import fig.basic.Pair;

import goblin.Taxon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nuts.util.Arbre;

/**
 * Local moves around one edge of a rooted factor graph.
 * <p/>
 * {@link #efficientMicroGibbs} scores every local configuration of the edge (configuration 0 keeps
 * the current topology, the others exchange neighbours across the edge) combined with every given
 * branch length, storing the log-likelihood of each resulting tree.
 */
public class LargeMoveOperator {

  public static MicroGibbsResult efficientMicroGibbs(PhylogeneticFactorGraph factorGraph,
                                                     Pair<Arbre<Taxon>, Arbre<Taxon>> _edge,
                                                     double[] branchLengths,
                                                     boolean onlyBranches, boolean forceBreak) {
    // With both flags set, the only configuration tried would also be skipped, so nothing would be
    // scored.
    if (forceBreak && onlyBranches) {
      throw new RuntimeException();
    }
    boolean isRoot = _edge.getFirst().isRoot();
    // The root has no parent, so originalTaxonOrder receives null for it.
    Taxon parent = isRoot ? null : _edge.getFirst().getParent().getContents();
    MicroGibbsResult result = new MicroGibbsResult(
        branchLengths,
        LargeMoveUtils.originalTaxonOrder(
            parent,
            factorGraph.getFactorGraph().getTopology(), _edge), _edge);
    Taxon[] edge = new Taxon[] {_edge.getFirst().getContents(), _edge.getSecond().getContents()};
    // One binary factor per candidate length, built once and reused by every configuration.
    MSCBinaryScaledFactor[] binaryFactors = new MSCBinaryScaledFactor[branchLengths.length];
    for (int blIndex = 0; blIndex < branchLengths.length; blIndex++) {
      MSCBinaryScaledFactor currentFactor = factorGraph.getBinaryFactor(branchLengths[blIndex],
          false);
      binaryFactors[blIndex] = currentFactor;
    }
    UnaryFactor[] modelFactors = new UnaryFactor[2];
    for (int clade = 0; clade < 2; clade++) {
      modelFactors[clade] = factorGraph.getFactorGraph().getUnary(edge[clade]);
    }
    // Main algorithm
    for (int config = 0; config < (onlyBranches ? 1 : 3); config++) {
      if (forceBreak && config == 0) {
        continue;
      }
      UnaryFactor[] factors = new UnaryFactor[2];
      for (int clade = 0; clade < 2; clade++) {
        // Multiply the messages from this clade's neighbours under the current configuration
        // with the clade's model factor.
        List<UnaryFactor> toMultiply =
            new ArrayList<UnaryFactor>();
        for (int i = 0; i < 2; i++) {
          Taxon current = result.getTaxon(config, clade, i);
          if (current != null) {
            // This is the neighbour's message toward this end of the edge. After an exchange, the
            // neighbour may be attached to the other end in the current graph, so that message is
            // tried next.
            UnaryFactor currentFactor = factorGraph.getSumProductPosteriorCalculator()
                .getMessage(current, edge[clade]);
            if (currentFactor == null) {
              currentFactor =
                  factorGraph.getSumProductPosteriorCalculator()
                      .getMessage(current, edge[LargeMoveUtils.shuffle(clade, 0, 1)]);
            }
            // A neighbour with no message toward either end cannot be scored.
            if (currentFactor == null) {
              throw new RuntimeException();
            }
            toMultiply.add(currentFactor);
          }
        }
        toMultiply.add(modelFactors[clade]);
        factors[clade] = FactorUtils.multiply(toMultiply);
      }
      for (int blIndex = 0; blIndex < branchLengths.length; blIndex++) {
        // The upper factor goes through the branch's binary factor and is multiplied by the lower
        // factor. Its log norm is the log likelihood of the tree under this configuration and
        // length, stored at prsIndex(config, blIndex).
        result.logProbabilities[result.prsIndex(config, blIndex)] =
            binaryFactors[blIndex].marginalize(Collections.singletonList(factors[0]))
                .multiply(Collections.singletonList(factors[1])).logNorm();
      }
    }
    return result;
  }


}
