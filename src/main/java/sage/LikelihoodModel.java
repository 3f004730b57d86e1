/*
 * A model scoring the derivations of a cognate tree inside the windows of its lineage.
 */
package sage;

import goblin.CognateId;
import goblin.DerivationTree.LineagedNode;

import nuts.util.Arbre;

public interface LikelihoodModel {
  double partialLogLikelihood(Arbre<LineagedNode> tree, CognateId id);
}
