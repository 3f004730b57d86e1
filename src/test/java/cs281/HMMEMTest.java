/*
 * Tests GauHMMEM and PoiHMMEM, which run EM for two-state hidden models on trees whose nodes are
 * linked by Observations.parent. One test writes sampled data to the path main reads and parses
 * the printed estimates. Another compares Viterbi and exact E-step statistics on a 7-node tree
 * against brute-force enumeration of all labelings. A third checks a 2047-node run for NaN, and
 * the last parses PoiHMMEM's log-likelihood trace and fitted rates.
 */
package cs281;

import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.Capture;

public class HMMEMTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test public void gauHMMEMMainEstimatesTheTreeModelTheDataCameFrom() throws Exception
  {
    GauHMMEM.Observations sample = GauHMMEM.State.randomState(GauHMMEM.Param.symInitParam(0.1, 2, 1), 8).getObservations();
    File data = tmp.newFile("hw5-1.data");
    try (PrintWriter w = new PrintWriter(data))
    {
      for (int i = 0; i < sample.numberOfNodes(); i++) w.println(sample.getData(i));
    }
    // q1ObsPath is static, so main reads the file just written instead of its usual input.
    GauHMMEM.Observations.q1ObsPath = data.getPath();
    String out = Capture.out(() -> GauHMMEM.main(new String[0]));
    // Parsing starts at "Estimate:" so that Alpha and Mu come from the final estimate; (?s) lets
    // .* cross line breaks.
    String estimate = out.substring(out.indexOf("Estimate:"));
    double alpha = Double.parseDouble(estimate.replaceAll("(?s).*Alpha: (\\S+).*", "$1"));
    String[] mu = estimate.replaceAll("(?s).*Mu: \\[(\\S+), (\\S+)\\].*", "$1 $2").split(" ");
    assertEquals(0.1, alpha, 0.06);
    assertEquals(-2, Double.parseDouble(mu[0]), 0.3);
    assertEquals(2, Double.parseDouble(mu[1]), 0.3);
    String[] viterbi = out.substring(out.lastIndexOf("Sigma:")).split("\n");
    // The two lines after the last "Sigma:" must hold 255 semicolons between them.
    assertEquals(255, (viterbi[2] + viterbi[3]).replaceAll("[^;]", "").length());
  }

  /** 7-node tree: Viterbi and inside-outside sums against enumeration; the root's own observation counts. */
  @Test public void exactEStepMatchesEnumerationOnASmallTree()
  {
    double[] y = { 2.5, -2, -2, -1, -3, -2, -2.5 };
    GauHMMEM.Observations obs = new GauHMMEM.Observations(y);
    GauHMMEM.Param param = GauHMMEM.Param.symInitParam(0.1, 2, 1);
    double z = 0, best = -1;
    double[] nodeSum = new double[2];
    double[][] transSum = new double[2][2];
    int[] argmax = null;
    // 128 = 2^7 labelings: bit i of c is node i's state. Each weight multiplies the emission of
    // every node, the root included, by the potential of each child given its parent.
    for (int c = 0; c < 128; c++)
    {
      int[] s = new int[7];
      double w = 1;
      for (int i = 0; i < 7; i++)
      {
        s[i] = (c >> i) & 1;
        w *= param.getLikelihood(s[i], y[i]);
        if (i > 0) w *= param.getPotential(s[obs.parent(i)], s[i]);
      }
      z += w;
      for (int i = 0; i < 7; i++) nodeSum[s[i]] += w;
      for (int i = 1; i < 7; i++) transSum[s[obs.parent(i)]][s[i]] += w;
      // Strict > keeps the first maximum on ties; s is a fresh array for each c, so argmax is not
      // overwritten later.
      if (w > best) { best = w; argmax = s; }
    }
    // y[0] = 2.5 is the only positive value, and it pulls the root to state 1 even though all its
    // descendants are negative.
    assertEquals(1, argmax[0]);
    GauHMMEM.State maxConf = new GauHMMEM(param, obs).maxConf();
    for (int i = 0; i < 7; i++) assertEquals(argmax[i], maxConf.getHiddenStates(i));

    GauHMMEM.ExactEStep e = new GauHMMEM.ExactEStep();
    e.init(obs, param);
    GauHMMEM.SuffStat stat = e.compute();
    for (int a = 0; a < 2; a++)
    {
      // Dividing the weighted sums by z gives the expected count of each state and of each
      // parent–child transition, which the E-step must reproduce to 1e-12.
      assertEquals(nodeSum[a] / z, stat.getNSuffStat(a), 1e-12);
      for (int b = 0; b < 2; b++) assertEquals(transSum[a][b] / z, stat.getTransitionSuffStat(a, b), 1e-12);
    }
  }

  /** 2047-node tree: unscaled inside-outside products would underflow to 0/0. */
  @Test public void gauHMMEMOnALargeTreeGivesFiniteEstimates() throws Exception
  {
    double[] y = new double[2047];
    // The pattern repeats 2, −2, −2, so both states stay in use across the whole tree.
    for (int i = 0; i < y.length; i++) y[i] = i % 3 == 0 ? 2 : -2;
    GauHMMEM em = new GauHMMEM(GauHMMEM.Param.symInitParam(0.5, 2, 2), new GauHMMEM.Observations(y));
    Capture.out(() -> em.compute(1));
    assertFalse(em.toString(), em.toString().contains("NaN"));
  }

  @Test public void poiHMMEMMainRaisesTheLikelihoodAndFindsTheRates() throws Exception
  {
    String out = Capture.out(() -> PoiHMMEM.main(new String[0]));
    // The first replace turns each run up to "Current LLL: X" into "X ", the second drops
    // everything from "Evaluation" on, which leaves 10 values that must never fall.
    String[] lls = out.replaceAll("(?s).*?Current LLL: (\\S+)", "$1 ").replaceAll("(?s)Evaluation.*", "").trim().split(" ");
    assertEquals(10, lls.length);
    for (int i = 1; i < lls.length; i++) assertTrue(Double.parseDouble(lls[i]) >= Double.parseDouble(lls[i - 1]) - 1e-9);
    String[] rates = out.substring(out.lastIndexOf("Lambda:")).split("\n");
    double[] truth = { 0.5, 17, 35, 125, 185, 255 };
    for (int i = 0; i < 6; i++) assertEquals(truth[i], Double.parseDouble(rates[1 + i / 2].split(" ")[i % 2]), 0.1 * truth[i] + 1);
  }
}
