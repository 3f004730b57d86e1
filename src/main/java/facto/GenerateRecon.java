/*
 * Simulation that compares two approximate decoders of a noisy identity permutation.
 * noisyObservations samples scores with 1 on the diagonal and 0 elsewhere, and posteriorWeights
 * turns them into positive match weights. main passes their logs to MFBP, either with two
 * row/column softmax factors or with two chain factors that favour diagonal runs. After a few
 * iterations the moments are unpacked to an N by N table, decode picks a max-weight assignment,
 * and loss records the fraction of misplaced positions. Each method's loss and time are printed as
 * mean and standard deviation.
 */
package facto;

import fig.basic.BipartiteMatcher;
import fig.prob.Gaussian;

import java.util.Random;

import nuts.util.CoordinatesPacker;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;

public class GenerateRecon {

	
	public static double[][] noisyObservations(Random rand, double variance, int N) {
		double[][] result = new double[N][N];
		// Each entry comes from Gaussian.sample with 1 for diagonal cells, 0 otherwise, and the
		// given variance.
		for (int i = 0; i<N; i++) for (int j = 0; j<N; j++) result[i][j] = Gaussian.sample(rand, i == j ? 1 : 0, variance);
		return result;
	}
	
	/**
	 * Compute posterior over permutation
	 * 
	 * @return posteriorWeights
	 */
	public static double[][] posteriorWeights(double[][] observations, double variance) {
		int N = observations.length;
		double[][] result = new double[N][N];
		// Weight is exp((2x-1)/(2*variance)); with variance 0.1, x=1 gives exp(5) and x=0 gives
		// exp(-5).
		for (int i = 0; i<N; i++) for (int j = 0; j<N; j++) 
			result[i][j] = Math.exp(0.5/variance * (2. * observations[i][j] - 1.));
		
		return result;
	}
	
	/**
	 * Decode posterior, find MAP permutation
	 */
	public static int[] decode(double[][] posteriors) {
		// loss reads the returned array as guess[i] = column given to row i.
		return new BipartiteMatcher().findMaxWeightAssignment(posteriors);
	}
	
	
	/**
	 * Fraction of rows with guess[i] != i: {0,2,1} gives 2/3, and an empty guess gives NaN.
	 */
	public static double loss(int[] guess) {
		SummaryStatistics stats = new SummaryStatistics();
		for (int i = 0; i<guess.length; i++) stats.addValue(guess[i] == i ? 0 : 1);
		return stats.getMean();
	}
	
	
	public static void main(String[] args) {

		boolean useMF = false;
		double diagPot = 100.;
		double var =0.1;
		// Number of MFBP iterations for both methods.
		int bpIters = 4;
		
		Random rand = new Random(2);
			// The loop runs once, for N=64.
			for (int N = 64; N <= 64; N*=2) {
				
				for (int replic = 0; replic<100; replic++) {
					double[][] observations = GenerateRecon.noisyObservations(rand,0.1, N);
					double[][] posteriorWeights = GenerateRecon.posteriorWeights(observations,0.1);

					// Test
					{
						long time = System.currentTimeMillis();
						CoordinatesPacker cp = new CoordinatesPacker(N);
						// Packed index i decodes to (row, col), and its parameter is the log
						// weight of that cell.
						double[] naturalParams = new double[N*N];
						for (int i = 0; i<naturalParams.length; i++) {
							int[] coord = cp.int2coord(i);
							naturalParams[i] = Math.log(posteriorWeights[coord[0]][coord[1]]);
						}
						Factor[] facto = {
								BipartiteMatching.getFunctionFactor(false,cp,N),
								BipartiteMatching.getFunctionFactor(true,cp,N)
						};
						MFBP bp = new MFBP(naturalParams, facto, true, false);
						for (int i = 0; i<bpIters; i++) 
							bp.iterate();
						time = System.currentTimeMillis() - time;
						
						double[][] unpacked = MFBP.unpack(bp.moments(), cp);
						int[] decoded = GenerateRecon.decode(unpacked);
						MFBP.getStat("BP-3", "var=" + var, "N=" + N).addValue(GenerateRecon.loss(decoded));
						MFBP.getStat("BP-3-time", "var=" + var, "N=" + N).addValue(time);
					}
					
					// Test HMM
					{
						long time = System.currentTimeMillis();
						// Coordinates are row, column and flag; flag 1 entries get an extra log
						// 100.
						CoordinatesPacker.MSCoordinatePacker mscp = new CoordinatesPacker.MSCoordinatePacker(new int[] {N,N,2});
						double[] naturalParams = new double[N*N*2];
						for (int i = 0; i<naturalParams.length; i++) {
							int[] coord = mscp.int2coord(i);
							naturalParams[i] = Math.log(posteriorWeights[coord[0]][coord[1]]);
							if (coord[2] == 1) naturalParams[i] += Math.log(100.);
						}
						Factor[] facto = {
								BipartiteMatching.getHMMFunctionFactor(false,mscp,N,0.),
								BipartiteMatching.getHMMFunctionFactor(true,mscp,N,0.)
						};
						MFBP bp = new MFBP(naturalParams, facto, true, false);
						for (int i = 0; i<bpIters; i++) 
							bp.iterate();
						time = System.currentTimeMillis() - time;
						
						// unpack2 merges the two flag moments of each cell before decoding.
						double[][] unpacked = unpack2(bp.moments(), mscp,N);
						int[] decoded = GenerateRecon.decode(unpacked);
						MFBP.getStat("BP-HMM-3", "var=" + var, "N=" + N).addValue(GenerateRecon.loss(decoded));
						MFBP.getStat("BP-HMM-3-time", "var=" + var, "N=" + N).addValue(time);
					}

				}
			}		

		// Output
		System.out.println();
		// One line per statistic key: mean, then standard deviation.
		for (String key : MFBP.stats.keySet()) 
			System.out.println(key + "\t" + MFBP.stats.get(key).getMean() + "\t" + MFBP.stats.get(key).getStandardDeviation());
	}
	/**
	 * A cell's marginal is the sum of its flag-0 and flag-1 moments.
	 */
	private static double[][] unpack2(double[] packed,
			CoordinatesPacker.MSCoordinatePacker mscp, int N) {
		double[][] result = new double[N][N];
		for (int i = 0; i<N; i++) for (int j = 0; j<N; j++) 
			result[i][j] = packed[mscp.coord2int(i, j, 0)] + packed[mscp.coord2int(i, j, 1)];
		return result;
	}
}
