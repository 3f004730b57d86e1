/*
 * Builds two cognate derivation trees, every node carrying the word "w", and checks that unionTree
 * merges nodes by language. mid's children x, w from c1 and x, y from c2 merge to "mid x w y"
 * under top, with z alongside.
 */
package ev;

import static org.junit.Assert.*;

import goblin.CognateId;
import goblin.CognateSet;
import goblin.DerivationTree.DerivationNode;
import goblin.ObservationsTracker;
import goblin.Taxon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nuts.util.Arbre;

import org.junit.Test;

public class GreedyCognateInferenceTest
{
  private static Arbre<DerivationNode> tree(String language, Arbre<DerivationNode>... children)
  {
    // The varargs array is copied into an ArrayList so that each node gets its own mutable child
    // list.
    return Arbre.arbre(new DerivationNode(new Taxon(language), "w"), new ArrayList<Arbre<DerivationNode>>(Arrays.asList(children)));
  }

  @SuppressWarnings("unchecked")
  @Test public void unionTreeJoinsTheLanguagesOfAllCognates()
  {
    CognateSet cognates = new CognateSet();
    List<Taxon> none = new ArrayList<Taxon>();
    cognates.addCognate(new CognateId("c1"), tree("mid", tree("x"), tree("w")), new ObservationsTracker(none));
    cognates.addCognate(new CognateId("c2"), tree("top", tree("mid", tree("x"), tree("y")), tree("z")), new ObservationsTracker(none));
    assertEquals("(top (mid x w y) z)", GreedyCognateInference.unionTree(cognates).deepToString());
  }
}
