/*
 * Simulates allele data on a pedigree. run loads a pedigree file, keeps its largest connected
 * subpedigree, and writes a header of leaf names to data.txt followed by nSites lines of leaf
 * haplotypes. Each site is drawn independently by generate, which walks each leaf chromosome up
 * through its parents. A chromosome with no parent on its side gets a random allele; otherwise it
 * copies the allele of a randomly chosen parental chromosome. Maps shared within one site memoize
 * these choices, so relatives descending from the same ancestral chromosome receive the same
 * allele.
 */
package pedi.tests;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import fig.basic.IOUtils;
import fig.basic.Option;
import fig.basic.Pair;
import fig.exec.Execution;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.Random;

import nuts.io.IO;
import nuts.math.Sampling;

import pedi.Individual;
import pedi.Pedigree;
import pedi.PedigreeUtils;
import pedi.RegularPedigree;
import pedi.io.PedigreeFileReader;

public class GenerateIndepSites implements Runnable {
  @Option
  public double alleleFreq = 0.5;
  @Option
  public int nSites = 10;

  public static void main(String[] args) {
    IO.run(args, new GenerateIndepSites());
  }

  @Override
  public void run() {
    PedigreeFileReader reader = new PedigreeFileReader();
    reader.read(new File("/Users/researcher/Documents/data/quebecPedigree/justGenealogy.ped"));
    RegularPedigree p = RegularPedigree.getRegularPedigree(reader.getPedigree());

    List<Pedigree> ccs = PedigreeUtils.connectedSubpedigrees(p);
    // Compares by individual count, so order.max picks the component with the most individuals.
    Ordering<Pedigree> order = new Ordering<Pedigree>() {
      @Override
      public int compare(Pedigree left, Pedigree right) {
        return left.individuals().size() - right.individuals().size();
      }
    };
    p = RegularPedigree.getRegularPedigree(order.max(ccs));
    // Fixed seed, so the same pedigree file gives the same data.txt on every run.
    Random rand = new Random(1);

    PrintWriter out = IOUtils.openOutHard(Execution.getFile("data.txt"));
    List<Individual> leaves = Lists.newArrayList(p.leaves());
    out.print("#");
    for (Individual i : leaves)
      out.print(i + "\t");
    out.println();
    for (int s = 0; s < nSites; s++) {
      // Each call to generate builds fresh maps, so no allele or inheritance choice carries over
      // from one site to the next.
      List<Pair<Integer, Integer>> generated = generate(p, leaves, alleleFreq, rand);
      for (Pair<Integer, Integer> haplo : generated)
        out.print("(" + haplo.getFirst() + "," + haplo.getSecond() + ")\t");
      out.println();
    }
    out.close();
  }

  /**
   * Returns one (chromosome 0, chromosome 1) allele pair per individual, in the order of
   * individuals. Both maps are created once here and shared across all individuals. A common
   * ancestral chromosome is therefore sampled once and reused by every descendant that reaches it.
   */
  public static List<Pair<Integer, Integer>> generate(RegularPedigree p,
      List<Individual> individuals, double alleleFreq, Random rand) {
    List<Pair<Integer, Integer>> result = Lists.newArrayList();

    Map<Node, Integer> generatedAlleles = Maps.newHashMap();
    Map<Node, Integer> generatedInherit = Maps.newHashMap();

    for (Individual i : individuals) {
      result.add(Pair.makePair(generate(new Node(i, 0), generatedAlleles, generatedInherit, p,
          alleleFreq, rand), generate(new Node(i, 1), generatedAlleles, generatedInherit, p,
          alleleFreq, rand)));
    }
    return result;
  }

  private static Integer generate(Node n, Map<Node, Integer> generatedAlleles,
      Map<Node, Integer> generatedInherit, RegularPedigree p, double alleleFreq, Random rand) {
    // Memoized: once a chromosome has an allele for this site, every later lookup returns it
    // unchanged.
    if (generatedAlleles.containsKey(n))
      return generatedAlleles.get(n);

    Integer result = null;
    Individual parent = p.parent(n.i, n.chr);
    // A null parent for this side means the chromosome is treated as a founder chromosome and gets
    // a fresh allele.
    if (parent == null)
      result = (Sampling.sampleBern(alleleFreq, rand) ? 0 : 1);
    else {
      Integer parentNodeIdx = generatedInherit.get(n);
      if (parentNodeIdx == null) {
        // Picks which of the parent's two chromosomes this one copies, 0 or 1 with equal chance,
        // and records the choice for this node.
        parentNodeIdx = (Sampling.sampleBern(0.5, rand) ? 0 : 1);
        generatedInherit.put(n, parentNodeIdx);
      }

      Node parentNode = new Node(parent, parentNodeIdx);
      result = generate(parentNode, generatedAlleles, generatedInherit, p, alleleFreq, rand);
    }
    // Storing before returning lets other individuals reach the same allele. For example, two
    // siblings that both copy their father's chromosome 0 get the allele drawn for it once.
    generatedAlleles.put(n, result);
    return result;
  }
}
