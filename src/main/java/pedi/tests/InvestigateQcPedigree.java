/*
 * Estimates by Monte Carlo how the four chromosomes of two leaf individuals share identity by
 * descent. sampleCIBD traces each chromosome back through randomly chosen parental chromosomes
 * until it reaches one with no parent. Two chromosomes count as linked when their paths end at the
 * same node. The set of links is condensed into a CIBD holding within-first, across and
 * within-second counts. run samples this a million times for every pair of leaves in the largest
 * connected subpedigree and writes each CIBD's normalized count to cibds.txt.
 */
package pedi.tests;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import fig.basic.IOUtils;
import fig.basic.UnorderedPair;
import fig.exec.Execution;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import nuts.io.IO;
import nuts.util.CollUtils;
import nuts.util.Counter;
import nuts.util.Indexer;

import pedi.Individual;
import pedi.Pedigree;
import pedi.PedigreeUtils;
import pedi.RegularPedigree;
import pedi.io.PedigreeFileReader;

public class InvestigateQcPedigree implements Runnable {

  public static CIBD sampleCIBD(Pedigree p, List<Individual> is, Random rand) {
    // Requires exactly two individuals, so there are four chromosome nodes in the order first
    // chr0, first chr1, second chr0, second chr1. paths.get(i) belongs to nodes.get(i).
    if (is.size() != 2)
      throw new RuntimeException();
    List<Node> nodes = nodes(is);

    // Sample
    List<List<Node>> paths = generateBackwardPaths(rand, p, nodes);

    // Check if pairwise ibd
    Set<UnorderedPair<Node, Node>> links = Sets.newHashSet();
    // Tests all six unordered pairs among the four paths.
    for (int i = 0; i < paths.size(); i++)
      for (int j = i + 1; j < paths.size(); j++) {
        if (isIBD(paths.get(i), paths.get(j)))
          links.add(new UnorderedPair<Node, Node>(nodes.get(i), nodes.get(j)));
      }
    return condensedFromIBD(links, is);
  }

  private static List<Node> nodes(List<Individual> is) {
    List<Node> result = Lists.newArrayListWithCapacity(8);
    for (Individual i : is)
      for (int chr = 0; chr < 2; chr++)
        result.add(new Node(i, chr));
    return result;
  }

  /**
   * A link between two chromosomes of the same individual raises that individual's count; any
   * other link counts as across. For example, links {A0-A1, A0-B1, A1-B1} give CIBD(1, 2, 0).
   */
  public static CIBD condensedFromIBD(Set<UnorderedPair<Node, Node>> links, List<Individual> is) {
    int[] indivLinks = new int[2];
    int across = 0;
    for (UnorderedPair<Node, Node> edge : links) {
      int i0idx = is.indexOf(edge.getFirst().i);
      int i1idx = is.indexOf(edge.getSecond().i);
      if (i0idx == i1idx)
        indivLinks[i0idx]++;
      else
        across++;
    }
    return new CIBD(indivLinks[0], across, indivLinks[1]);
  }

  /**
   * Condensed sharing state for two individuals; equals and hashCode both use all three counts, so
   * equal states merge as one key in a Counter. Within counts are capped at 1 because an
   * individual has only one pair of its own chromosomes, and across is capped at 4, the 2 x 2
   * cross pairs.
   */
  public static class CIBD {
    public final int firstIndivLink;
    public final int acrossIndivLinks;
    public final int secondIndivLink;

    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + acrossIndivLinks;
      result = prime * result + firstIndivLink;
      result = prime * result + secondIndivLink;
      return result;
    }

    /**
     * Lists nine states. Links come from equal path ends, which is transitive, so sets such as (1,
     * 1, 0) cannot arise: A0-A1 plus A0-B0 forces A1-B0, giving (1, 2, 0). All four chromosomes
     * linked gives (1, 4, 1).
     */
    public static Indexer<CIBD> cibdIndexer() {
      Indexer<CIBD> result = new Indexer<CIBD>();
      result.addToIndex(new CIBD(1, 4, 1));

      result.addToIndex(new CIBD(1, 2, 0));
      result.addToIndex(new CIBD(0, 2, 1));

      result.addToIndex(new CIBD(1, 0, 1));
      result.addToIndex(new CIBD(0, 2, 0));

      result.addToIndex(new CIBD(1, 0, 0));
      result.addToIndex(new CIBD(0, 0, 1));

      result.addToIndex(new CIBD(0, 1, 0));
      result.addToIndex(new CIBD(0, 0, 0));
      return result;
    }

    public CIBD(int firstIndivLink, int acrossIndivLinks, int secondIndivLink) {
      if (firstIndivLink > 1 || secondIndivLink > 1)
        throw new RuntimeException();
      if (acrossIndivLinks > 4)
        throw new RuntimeException();
      this.firstIndivLink = firstIndivLink;
      this.acrossIndivLinks = acrossIndivLinks;
      this.secondIndivLink = secondIndivLink;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      CIBD other = (CIBD) obj;
      if (acrossIndivLinks != other.acrossIndivLinks)
        return false;
      if (firstIndivLink != other.firstIndivLink)
        return false;
      if (secondIndivLink != other.secondIndivLink)
        return false;
      return true;
    }

    @Override
    public String toString() {
      return "CIBD[firstIndivLink=" + firstIndivLink + ", acrossIndivLinks=" + acrossIndivLinks
          + ", secondIndivLink=" + secondIndivLink + "]";
    }
  }

  public static void main(String[] args) {
    IO.run(args, new InvestigateQcPedigree());
  }

  @Override
  public void run() {
    PedigreeFileReader reader = new PedigreeFileReader();
    reader.read(new File("/Users/researcher/Documents/data/quebecPedigree/justGenealogy.ped"));
    RegularPedigree p = RegularPedigree.getRegularPedigree(reader.getPedigree());

    List<Pedigree> ccs = PedigreeUtils.connectedSubpedigrees(p);
    Ordering<Pedigree> order = new Ordering<Pedigree>() {
      @Override
      public int compare(Pedigree left, Pedigree right) {
        return left.individuals().size() - right.individuals().size();
      }
    };
    p = RegularPedigree.getRegularPedigree(order.max(ccs));
    // Sorting by string gives a fixed starting order, but Collections.shuffle without a Random
    // draws its own randomness, so the pair order can differ between runs even though rand is
    // seeded.
    List<Individual> leaves = Ordering.usingToString().sortedCopy(p.leaves());
    Collections.shuffle(leaves);
    Random rand = new Random(1);

    CIBD.cibdIndexer();
    PrintWriter out = IOUtils.openOutHard(Execution.getFile("cibds.txt"));
    // Visits every unordered pair of leaves, each with a million samples, so the cost grows with
    // the square of the leaf count.
    for (int c = 0; c < leaves.size(); c++)
      for (int c2 = c + 1; c2 < leaves.size(); c2++) {
        List<Individual> sublist = Lists.newArrayList();
        sublist.add(leaves.get(c));
        sublist.add(leaves.get(c2));

        Counter<CIBD> counts = new Counter<CIBD>();
        for (int rep = 0; rep < 1000000; rep++) {
          CIBD cur = sampleCIBD(p, sublist, rand);
          counts.incrementCount(cur, 1.0);
        }
        // Normalizing scales the counts so each printed value is the CIBD's share of the samples
        // for this pair.
        counts.normalize();
        out.println("CIBD of " + sublist);
        for (CIBD cibd : counts)
          out.println(cibd + "\t" + counts.getCount(cibd));
        out.println();
      }
    out.close();
  }

  /**
   * Only the last nodes are compared. Paths share their parental choices, so equal ends mean the
   * two chromosomes met at some ancestor and trace back to the same node.
   */
  public static boolean isIBD(List<Node> path1, List<Node> path2) {
    return CollUtils.last(path1).equals(CollUtils.last(path2));
  }

  public static List<List<Node>> generateBackwardPaths(Random rand, Pedigree p,
      List<Node> individuals) {
    List<List<Node>> result = Lists.newArrayListWithCapacity(individuals.size());
    Map<Node, Integer> sampledParentalChr = Maps.newHashMap();
    for (Node i : individuals) {
      List<Node> path = Lists.newArrayList();
      generateBackwardPath(rand, p, i, sampledParentalChr, path);
      result.add(path);
    }
    return result;
  }

  public static void generateBackwardPath(Random rand, Pedigree p, Node n,
      Map<Node, Integer> sampledParentalChr, List<Node> result) {
    // Appends n first and then recurses toward the parent, so the path runs from the start
    // chromosome to the first chromosome whose side has no parent.
    result.add(n);
    Individual parent = p.parent(n.i, n.chr);
    if (parent != null) {
      boolean alreadySampled = sampledParentalChr.containsKey(n);
      // The choice is stored per node, so a second path reaching this node reuses it. For example,
      // two siblings inheriting from the same parental chromosome follow that parent's earlier
      // 0-or-1 choice.
      int parentChr = alreadySampled ? sampledParentalChr.get(n) : rand.nextInt(2);
      if (!alreadySampled)
        sampledParentalChr.put(n, parentChr);
      generateBackwardPath(rand, p, new Node(parent, parentChr), sampledParentalChr, result);
    }
  }

}
