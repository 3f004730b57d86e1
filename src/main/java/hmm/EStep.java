package hmm;

import java.util.List;
import java.util.Random;

import nuts.util.ApproxConsistencyCheck;

/*
 * Posterior distribution over the state sequence.
 */
public interface EStep {

	/**
	 * Compute the posterior, store the results somewhere within the
	 * implementation.
	 */
	public void compute(List<Integer> observations, Param param);

	/**
	 * Return the logll. O if not computed yet.
	 */
	public double logll();

	public int length();

	public List<Integer> observations();

	/**
	 * dim[p][s] Only works with n*s^2 running time. Fix when number of states
	 * gets large.
	 */
	public double[] oneNodePosterior(int t);

	/**
	 * Since it contains n*s^2 matrices, it is better to return one matrix at a
	 * time. dim[t][p][s]
	 */
	public double[][] twoNodesPosterior(int t);

	static class EStepTest extends ApproxConsistencyCheck<EStep> {

		private Param params;
		private List<Integer> obs;

		public EStepTest() {
			Random rand = new Random(1);
			params = ParamUtils.randomUniParam(rand, 3, 2);
			obs = ParamUtils.generateObservations(rand, params, 20);
		}

		@Override
		public MetricElt test(EStep implementation) {
			implementation.compute(obs, params);
			// return sufficient statistics
			SuffStat suffStat = new SuffStat(params.nStates(), params.nObs());
			suffStat.addFromPosterior(implementation);

			return suffStat;
		}

		public static void main(String[] args) {
			// test on the simplest model
			Random rand = new Random(1);
			Param params = ParamUtils.randomUniParam(rand, 3, 2);
			System.out.println(params.toString());

			ParamUtils.generateStateObservations(rand, params, 20);

			EStepTest estepTest = new EStepTest();
			estepTest.threshold = 0.05;

			if (!estepTest.consistent(new EStep[] { new RescaledBaumWelch(),
					new GibbsEStep(new Random(1)) }))
				System.out.println(estepTest.report());

		}
	}

}
