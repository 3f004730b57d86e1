/*
 * Draws noisy observations with seed 2 and noise 0.1 for N = 6 and turns them into weights. Two
 * MFBP runs are each given four iterations, and decoding their moments must give zero loss. The
 * first run uses N×N parameters with two bipartite-matching factors. The second uses an N×N×2
 * layout with the HMM factor variant.
 */
package facto;

import static org.junit.Assert.*;

import java.util.Random;

import nuts.util.CoordinatesPacker;

import org.junit.Test;

public class GenerateReconTest
{
  @Test public void bothFactorizationsRecoverThePermutationFromMildNoise()
  {
    int N = 6;
    double[][] w = GenerateRecon.posteriorWeights(GenerateRecon.noisyObservations(new Random(2), 0.1, N), 0.1);

    CoordinatesPacker cp = new CoordinatesPacker(N);
    double[] theta = new double[N * N];
    // `theta` follows the packer's order: `int2coord(i)` gives (row, column) of packed index i.
    for (int i = 0; i < theta.length; i++) theta[i] = Math.log(w[cp.int2coord(i)[0]][cp.int2coord(i)[1]]);
    // The two factors differ only in their boolean flag.
    MFBP bp = new MFBP(theta, new Factor[] {BipartiteMatching.getFunctionFactor(false, cp, N), BipartiteMatching.getFunctionFactor(true, cp, N)}, true, false);
    for (int i = 0; i < 4; i++) bp.iterate();
    assertEquals(0, GenerateRecon.loss(GenerateRecon.decode(MFBP.unpack(bp.moments(), cp))), 0);

    CoordinatesPacker.MSCoordinatePacker mscp = new CoordinatesPacker.MSCoordinatePacker(new int[] {N, N, 2});
    double[] hmmTheta = new double[N * N * 2];
    for (int i = 0; i < hmmTheta.length; i++)
    {
      int[] c = mscp.int2coord(i);
      // The second layer (`c[2] == 1`) gets log 100 added, so its weight is 100 times that of the
      // first.
      hmmTheta[i] = Math.log(w[c[0]][c[1]]) + (c[2] == 1 ? Math.log(100.) : 0);
    }
    MFBP hmm = new MFBP(hmmTheta, new Factor[] {BipartiteMatching.getHMMFunctionFactor(false, mscp, N, 0.), BipartiteMatching.getHMMFunctionFactor(true, mscp, N, 0.)}, true, false);
    for (int i = 0; i < 4; i++) hmm.iterate();
    double[][] unpacked = new double[N][N];
    for (int i = 0; i < N; i++)
      for (int j = 0; j < N; j++) unpacked[i][j] = hmm.moments()[mscp.coord2int(i, j, 0)] + hmm.moments()[mscp.coord2int(i, j, 1)];
    assertEquals(0, GenerateRecon.loss(GenerateRecon.decode(unpacked)), 0);
  }
}
