/*
 * A benchmark of multiple alignments: for each entry, a reference alignment of its sequences, a
 * rooted topology whose nodes are labelled by language and the length of the branch above each
 * non-root language.
 */
package ma;

import goblin.CognateId;
import goblin.Taxon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nuts.util.Tree;

public abstract class BioCorpus {
  protected final Map<CognateId, Tree<String>> topologies = new LinkedHashMap<CognateId, Tree<String>>();
  protected final Map<CognateId, MultiAlignment> alignments = new LinkedHashMap<CognateId, MultiAlignment>();
  protected final Map<CognateId, Map<Taxon, Double>> branchLengths = new LinkedHashMap<CognateId, Map<Taxon, Double>>();

  public abstract SequenceType getType();

  /** The entries that have a topology, an alignment and branch lengths. */
  public Collection<CognateId> intersectedIds() {
    List<CognateId> result = new ArrayList<CognateId>();
    for (CognateId id : topologies.keySet())
      if (alignments.containsKey(id) && branchLengths.containsKey(id))
        result.add(id);
    return result;
  }

  public Tree<String> getTopology(CognateId id) {
    return topologies.get(id);
  }

  public MultiAlignment getMultiAlignment(CognateId id) {
    return alignments.get(id);
  }

  public Map<Taxon, Double> getBranchLengths(CognateId id) {
    return branchLengths.get(id);
  }
}
