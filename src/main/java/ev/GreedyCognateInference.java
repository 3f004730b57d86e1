package ev;

import goblin.CognateId;
import goblin.CognateSet;
import goblin.DerivationTree.DerivationNode;
import goblin.Taxon;

import java.util.LinkedHashMap;
import java.util.Map;

import nuts.util.Arbre;

public class GreedyCognateInference {
  /**
   * The tree of the languages made of the parent-child edges of all the cognates' trees; a language
   * keeps the first parent it is seen with, and the language seen with none is the root.
   */
  public static Arbre<Taxon> unionTree(CognateSet cognates) {
    Map<Taxon, Taxon> parents = new LinkedHashMap<Taxon, Taxon>();
    for (CognateId id : cognates.getCognateIds()) {
      for (Arbre<DerivationNode> node : cognates.getTree(id).nodes()) {
        Taxon language = node.getContents().getLanguage();
        if (parents.get(language) == null) {
          parents.put(language, node.isRoot() ? null : node.getParent().getContents().getLanguage());
        }
      }
    }
    Map<Taxon, Arbre<Taxon>> nodes = new LinkedHashMap<Taxon, Arbre<Taxon>>();
    for (Taxon language : parents.keySet()) {
      nodes.put(language, Arbre.arbre(language));
    }
    Arbre<Taxon> root = null;
    for (Taxon language : parents.keySet()) {
      if (parents.get(language) == null) {
        root = nodes.get(language);
      } else {
        nodes.get(parents.get(language)).addLeaves(nodes.get(language));
      }
    }
    return root;
  }
}
