/*
 * The BAliBASE benchmark: each reference alignment <dir>/<id>.msf (MSF) is an entry. The
 * benchmark gives no trees, so the topology and branch lengths of an entry are the UPGMA tree of
 * the p-distances between its aligned sequences (internal nodes labelled internal_k).
 */
package ma;

import fig.basic.Option;

import goblin.CognateId;
import goblin.Taxon;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ma.MultiAlignment.LinearizedAlignmentMatrix;

import nuts.util.Tree;

public class BalibaseCorpus extends BioCorpus {
  public static class BalibaseCorpusOptions {
    @Option(gloss = "Directory of the reference alignments (.msf)") public String dataDir = ".";
    @Option public SequenceType sequenceType = SequenceType.PROTEIN;
  }

  /** Rows that agree on their shared columns are at distance 0; a branch of length 0 admits no indel. */
  private static final double MIN_BRANCH_LENGTH = 1e-3;

  private final SequenceType type;

  public BalibaseCorpus(BalibaseCorpusOptions options) {
    type = options.sequenceType;
    File[] files = new File(options.dataDir).listFiles((dir, name) -> name.endsWith(".msf"));
    if (files == null) throw new RuntimeException("Not a directory: " + options.dataDir);
    Arrays.sort(files);
    for (File file : files) {
      CognateId id = new CognateId(file.getName().replaceAll("[.]msf$", ""));
      MultiAlignment alignment = MSAParser.parseMSA(file).toMultiAlignmentObject();
      Map<Taxon, Double> lengths = new HashMap<Taxon, Double>();
      alignments.put(id, alignment);
      topologies.put(id, upgma(alignment.createAlignmentMatrix(), lengths));
      branchLengths.put(id, lengths);
    }
  }

  /** Joins the two closest clusters (mean distance) until one is left; a node's height is half their distance; a branch is at least MIN_BRANCH_LENGTH. */
  private static Tree<String> upgma(LinearizedAlignmentMatrix m, Map<Taxon, Double> lengths) {
    List<Tree<String>> clusters = new ArrayList<Tree<String>>();
    List<List<Integer>> members = new ArrayList<List<Integer>>();
    Map<Tree<String>, Double> heights = new HashMap<Tree<String>, Double>();
    for (int r = 0; r < m.nRows(); r++) {
      clusters.add(new Tree<String>(m.langAt(r).toString()));
      members.add(new ArrayList<Integer>(Arrays.asList(r)));
      heights.put(clusters.get(r), 0.0);
    }
    while (clusters.size() > 1) {
      int bestA = 0, bestB = 1;
      double best = Double.POSITIVE_INFINITY;
      for (int a = 0; a < clusters.size(); a++)
        for (int b = a + 1; b < clusters.size(); b++) {
          double d = 0;
          for (int x : members.get(a))
            for (int y : members.get(b))
              d += pDistance(m, x, y) / (members.get(a).size() * members.get(b).size());
          if (d < best) {
            best = d;
            bestA = a;
            bestB = b;
          }
        }
      Tree<String> b = clusters.remove(bestB), a = clusters.remove(bestA);
      double height = Math.max(best / 2, Math.max(heights.get(a), heights.get(b)));
      Tree<String> joined = new Tree<String>("internal_" + (m.nRows() - clusters.size() - 1), Arrays.asList(a, b));
      lengths.put(new Taxon(a.getLabel()), Math.max(MIN_BRANCH_LENGTH, height - heights.get(a)));
      lengths.put(new Taxon(b.getLabel()), Math.max(MIN_BRANCH_LENGTH, height - heights.get(b)));
      heights.put(joined, height);
      List<Integer> joinedMembers = members.remove(bestB);
      joinedMembers.addAll(members.remove(bestA));
      clusters.add(joined);
      members.add(joinedMembers);
    }
    return clusters.get(0);
  }

  /** The fraction of the columns where both rows have a character in which the characters differ (1 with no such column). */
  private static double pDistance(LinearizedAlignmentMatrix m, int x, int y) {
    int n = 0, different = 0;
    for (int c = 0; c < m.nCols(); c++)
      if (m.charAt(x, c) != MultiAlignment.GAP && m.charAt(y, c) != MultiAlignment.GAP) {
        n++;
        if (m.charAt(x, c) != m.charAt(y, c)) different++;
      }
    return n == 0 ? 1 : ((double) different) / n;
  }

  @Override
  public SequenceType getType() {
    return type;
  }
}
