/*
 * Checks whether a reversible CTMC exponential-family model can recover known parameters from
 * simulated data. The weights are drawn from a standard multivariate normal and turned into a true
 * rate matrix and stationary distribution. That matrix simulates numSites fully observed paths,
 * each lasting exactly T, whose statistics are added to one ExpectedStatistics. The model is then
 * fitted to those statistics, and the true and fitted rate matrices, stationary vectors and
 * weights are logged side by side. Both the weight draw and the path simulation come from rand, so
 * one seed reproduces the whole run.
 */
package ctmc;

import conifer.ml.CTMCExpFam;
import conifer.ml.ExpectedStatistics;
import conifer.ml.OptimizationOptions;
import conifer.ml.main.CTMCExpFamLoader;

import fig.basic.LogInfo;
import fig.basic.Option;
import fig.basic.OptionSet;
import fig.basic.Pair;
import fig.prob.SampleUtils;

import java.util.List;
import java.util.Random;

import nuts.io.IO;
import nuts.math.Sampling;
import nuts.tui.Table;
import nuts.util.CollUtils;

import org.apache.commons.math3.distribution.MultivariateNormalDistribution;
import org.apache.commons.math3.random.RandomGenerator;
import org.apache.commons.math3.util.Precision;

public class TestModel implements Runnable {
	@OptionSet(name = "model")
	public CTMCExpFamLoader modelLoader = new CTMCExpFamLoader();
	@OptionSet(name = "optimization")
	public OptimizationOptions optimizationOptions = new OptimizationOptions();
	
	/**
	 * Drives both the seed for the weight sampler and every draw in generateData.
	 */
	@Option(required = true)
	public Random rand = new Random(1);
	@Option(required = true)
	public int numSites;
	/**
	 * Length of each simulated path; the holding times of one path always sum to T.
	 */
	@Option(required = true)
	public double T;

	@Override
	public void run() {
		CTMCExpFam<String> model = modelLoader.load();
		int p = model.nFeatures();
		
		// Generate weights from standard normal.
		double[] mu = new double[p];
		// Identity covariance with the zero mean vector gives independent standard normal weights.
		double[][] I = new double[p][p];
		for (int i = 0; i < p; i++) {
			I[i][i] = 1.0;
		}
		// The commons-math sampler needs a RandomGenerator, so a generator seeded from rand keeps
		// this draw reproducible.
		MultivariateNormalDistribution mvn = new MultivariateNormalDistribution(
				new CustomRandomGenerator(rand.nextLong()), mu, I);
		double[] w = mvn.sample();

		CTMCExpFam<String>.LearnedReversibleModel learnedModel = model
				.reversibleModelWithParameters(w);
		ExpectedStatistics<String> stat = new ExpectedStatistics<String>(
				model);

		// Generate data.
		double[][] trueMatrix = learnedModel.getRateMatrix();
		// Computed once, since every site reuses the same jump probabilities.
		double[][] transProbs = getTransitionProbs(trueMatrix);
		LogInfo.track("Generating data");
		for (int n = 0; n < numSites; n++) {
			List<Pair<Integer, Double>> datum = generateData(trueMatrix,
					transProbs, learnedModel.pi);
			// Each datum is one path as (state, holding time) pairs, starting from a state drawn
			// from pi.
			stat.addInitialAndFullyObservedPathStatistics(datum);
		}
		LogInfo.logsForce("nSeries = " + stat.nSeries());
		LogInfo.logsForce("totalTime = " + stat.totalTime());
		LogInfo.logsForce("stats =\n" + stat.toString());
		LogInfo.end_track();

		// Fit model.
		CTMCExpFam<String>.LearnedReversibleModel fitReversibleModel = model.fitReversibleModel(
				optimizationOptions, stat, null);
		LogInfo.logs("# of features=" + p);
		LogInfo.logsForce("trueMtx = \n"
				+ Table.toString(learnedModel.getRateMatrix()));
		LogInfo.logsForce("fittedMtx = \n"
				+ Table.toString(fitReversibleModel.getRateMatrix()));
		LogInfo.logs("trueStationary = \n" + vectorToString(learnedModel.pi));
		LogInfo.logs("fittedStationary = \n" + 
				vectorToString(fitReversibleModel.pi));
		LogInfo.logs("trueWeights = \n" + vectorToString(w));
		LogInfo.logs("fittedWeights = \n" 
				+ vectorToString(fitReversibleModel.weights));
	}

	/**
	 * Rounds each entry to 5 decimals, so 0.1234567 prints as 0.12346 inside "[ ... ]".
	 */
	public static String vectorToString(double[] v) {
		StringBuilder sb = new StringBuilder();
		sb.append("[ ");
		for (int i = 0; i < v.length; i++) {
			sb.append(Precision.round(v[i], 5) + " ");
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Simulates one path by alternating exponential holding times with jumps of the embedded
	 * chain. The argument to sampleExponential is -1/q_ii, the reciprocal of the exit rate of the
	 * current state.
	 */
	private List<Pair<Integer, Double>> generateData(double[][] trueMatrix,
			double[][] transProbs, double[] pi) {
		int currState = SampleUtils.sampleMultinomial(rand, pi);
		double t = 0;
		List<Pair<Integer, Double>> datum = CollUtils.list();

		while (t < T) {
			double holdingTime = Sampling.sampleExponential(rand,
					-1 / trueMatrix[currState][currState]);
			t += holdingTime;

			// Clips the last hold so the path ends exactly at T: with T=10, a previous total of 8
			// and a draw of 5, t becomes 13 and the stored hold becomes 2.
			if (t > T) {
				// Scale last hold time so that new T is equal to initial T.
				double temp = t - holdingTime;
				holdingTime = T - temp;
			}
			datum.add(Pair.makePair(currState, holdingTime));

			double[] transitionProbs = transProbs[currState];
			// A jump is drawn even after the last hold, but the loop then ends and that state is
			// never stored.
			currState = SampleUtils.sampleMultinomial(rand, transitionProbs);
		}
		return datum;
	}

	/**
	 * Builds the embedded jump chain: each off-diagonal q_ij is divided by the exit rate -q_ii,
	 * and the diagonal stays 0, so every jump leaves the current state. For example, the row [-3,
	 * 1, 2] becomes [0, 1/3, 2/3]. The matrix is taken to be square, with its size read from row
	 * 0.
	 */
	private double[][] getTransitionProbs(double[][] trueMatrix) {
		int numStates = trueMatrix[0].length;
		double[][] transProbs = new double[numStates][numStates];
		for (int i = 0; i < numStates; i++) {
			double norm = -trueMatrix[i][i];
			for (int j = 0; j < numStates; j++) {
				if (i != j) {
					transProbs[i][j] = trueMatrix[i][j] / norm;
				}
			}
		}
		return transProbs;
	}

	public static void main(String[] args) {
		IO.run(args, new TestModel());
	}

	/**
	 * Adapts java.util.Random to the commons-math RandomGenerator interface by passing each call
	 * on to a privately seeded Random.
	 */
	public static class CustomRandomGenerator implements RandomGenerator {
		private Random random;

		public CustomRandomGenerator(long seed) {
			random = new Random(seed);
		}

		@Override
		public boolean nextBoolean() {
			return random.nextBoolean();
		}

		@Override
		public void nextBytes(byte[] bytes) {
			random.nextBytes(bytes);
		}

		@Override
		public double nextDouble() {
			return random.nextDouble();
		}

		@Override
		public float nextFloat() {
			return random.nextFloat();
		}

		@Override
		public double nextGaussian() {
			return random.nextGaussian();
		}

		@Override
		public int nextInt() {
			return random.nextInt();
		}

		@Override
		public int nextInt(int n) {
			return random.nextInt(n);
		}

		@Override
		public long nextLong() {
			return random.nextLong();
		}

		@Override
		public void setSeed(int seed) {
			random.setSeed(seed);
		}

		@Override
		public void setSeed(int[] seed) { }

		@Override
		public void setSeed(long seed) {
			random.setSeed(seed);
		}
	}
}
