/*
 * The first test builds a phylogenetic SMC kernel from a FASTA file and runs its merges. The final
 * tree's DiscreteBP log likelihood must equal the sum of merge log weights plus a stationary term
 * for each observed character. The second test checks that two particle-filter runs on synthetic
 * kernels give exactly the same normalizer estimate.
 */
package ev.ex;

import static org.junit.Assert.*;

import fig.basic.Pair;

import goblin.Taxon;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import nuts.io.IO;
import nuts.math.TreeSumProd;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pty.RootedTree;
import pty.learn.DiscreteBP;
import pty.learn.DiscreteBPTest;
import pty.smc.PartialCoalescentState;
import pty.smc.ParticleFilter;
import pty.smc.ParticleKernel;
import pty.smc.models.CTMC;

public class GetPhylogeneticKernelTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test public void mergeWeightsAddUpToTheLikelihoodOfTheFinalTree() throws Exception
  {
    File fasta = tmp.newFile();
    // A spans two lines, ACG + U-A, giving 6 sites. The test expects a tree of 3 leaves and the
    // taxa A, B, C, so D is not used.
    IO.writeToDisk(fasta, ">A first\nACG\nU-A\n>B\nACCTTA\n>C\nGCGTAA\n>D\nTTTTTT\n");
    ParticleKernel<PartialCoalescentState> kernel = GetPhylogeneticKernel.getPhyloKernel(3, fasta.getPath());
    PartialCoalescentState state = kernel.getInitial();
    // 3 leaves need 2 merges.
    assertEquals(2, kernel.nIterationsLeft(state));
    Random rand = new Random(3);
    double sum = 0;
    for (int merge = 0; kernel.nIterationsLeft(state) > 0; merge++) {
      Pair<PartialCoalescentState, Double> next = kernel.next(rand, state);
      state = next.getFirst();
      sum += next.getSecond();
      assertEquals(merge, state.generationIndex());
      // Each step must leave exactly one non-trivial root, the subtree just merged.
      assertEquals(1, state.nNonTrivialRoots());
    }
    RootedTree tree = state.getFullCoalescentState();
    assertEquals(3, tree.topology().leaveContents().size());
    Map<Taxon, double[][]> obs = new HashMap<Taxon, double[][]>();
    // Encoding A=0, C=1, G=2, T/U=3, gap=−1 (missing): ACGU-A → 0,1,2,3,−1,0.
    obs.put(new Taxon("A"), DiscreteBPTest.oneHot(0, 1, 2, 3, -1, 0));
    obs.put(new Taxon("B"), DiscreteBPTest.oneHot(0, 1, 1, 3, 3, 0));
    obs.put(new Taxon("C"), DiscreteBPTest.oneHot(2, 1, 2, 3, 0, 0));
    assertEquals(obs.keySet(), new java.util.HashSet<Taxon>(tree.topology().leaveContents()));
    double logZ = 0;
    for (int site = 0; site < 6; site++)
      logZ += new TreeSumProd<Taxon>(DiscreteBP.toGraphicalModel(tree, CTMC.SimpleCTMC.dnaCTMC(6),
          DiscreteBPTest.dataset(obs, 6), site)).logZ();
    // alone, each observed leaf character has the stationary probability 1/4
    assertEquals(logZ, sum + 17 * Math.log(0.25), 1e-9);
  }

  @Test public void syntheticDataIsTheSameForEveryCaller()
  {
    ParticleFilter<PartialCoalescentState> pf = new ParticleFilter<PartialCoalescentState>();
    pf.N = 50;
    pf.sample(GetPhylogeneticKernel.getPhyloKernel(5, 30), new ParticleFilter.DoNothingProcessor<PartialCoalescentState>());
    double first = pf.estimateNormalizer();
    pf.rand = new Random(1);
    pf.sample(GetPhylogeneticKernel.getPhyloKernel(5, 30), new ParticleFilter.DoNothingProcessor<PartialCoalescentState>());
    assertTrue(Double.isFinite(first));
    // Delta 0.0 requires identical estimates, even though the second run uses a fresh kernel and
    // Random(1).
    assertEquals(first, pf.estimateNormalizer(), 0.0);
  }
}
