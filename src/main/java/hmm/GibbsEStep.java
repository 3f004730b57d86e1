package hmm;

import fig.basic.NumUtils;
import fig.prob.SampleUtils;

import java.util.Collections;
import java.util.List;
import java.util.Random;

import nuts.util.MathUtils;

/*
 * Gibbs EStep. 
 * Input:  sequence x_{1:T}, parameter theta 
 * Output: Fix one node:  frequency of hidden variable x_t
 *         Two adjacent nodes: frequency of two adjacent hidden variable x_t and x_{t+1}
 * Process: maxIter single-site updates at random positions; after burnin, count
 *              the states of x_t and of the pairs x_{u}, x_{u+1} 
 */
public class GibbsEStep implements EStep {

	private Random rand;
	private List<Integer> observations;
	private int length;
	private Param param;

	// output: counting for emperical distribution
	// x_t posterior frequency
	private double[][] counts;
	// x_t, x_{t+1} posterior frequency
	private double[][][] twoNodesTotalCount;

	// run the sampling
	// current sampling
	private int[] sample;
	private int currentIter = 0;
	private int maxIter = (int) 1e7;
	private int burnin = (int) 1e6;

	public GibbsEStep(Random rand) {
		this.rand = rand;
	}

	@Override
	public void compute(List<Integer> observations, Param param) {
		// init
		init(observations, param);
		// sampling
		currentIter = 0;
		while (currentIter < this.maxIter) {
			// randomly pick a position to resample
			resample(rand.nextInt(length));
			currentIter++;
		}

	}

	@Override
	public double[] oneNodePosterior(int t) {
		// normalize
		double[] result = counts[t].clone();
		NumUtils.normalize(result);
		return result;
	}

	@Override
	public double[][] twoNodesPosterior(int t) {
		double[][] result = new double[param.nStates()][param.nStates()];
		for (int i = 0; i < param.nStates(); i++) {
			for (int j = 0; j < param.nStates(); j++) {
				result[i][j] = twoNodesTotalCount[t][i][j];
			}
		}
		MathUtils.normalize(result);
		return result;
	}

	@Override
	public double logll() {
		return 0;
	}

	// init
	private void init(List<Integer> observations, Param param) {
		this.observations = observations;
		this.length = observations.size();
		this.param = param;

		counts = new double[length][param.nStates()];

		twoNodesTotalCount = new double[length - 1][param.nStates()][param
				.nStates()];
		sample = new int[length];

	}

	// resample t
	public void resample(int t) {
		// get sample
		double[] prs = new double[param.nStates()];
		for (int s = 0; s < param.nStates(); s++) {
			prs[s] = param.emiMtx.p(s, obs(t));
			if (t != 0) {
				prs[s] *= param.transMtx.p(sample[t - 1], s);
			} else {
				prs[s] *= param.initVec.p(s);
			}
			if (t != length - 1) {
				prs[s] *= param.transMtx.p(s, sample[t + 1]);
			}
		}
		NumUtils.normalize(prs);

		sample[t] = SampleUtils.sampleMultinomial(rand, prs);

		// after burning, start count
		if (this.currentIter > this.burnin) {
			counts[t][sample[t]] += 1;
			if (t != 0) {
				twoNodesTotalCount[t - 1][sample[t - 1]][sample[t]] += 1;
			}
			if (t != length - 1) {
				twoNodesTotalCount[t][sample[t]][sample[t + 1]] += 1;
			}
		}

	}

	/**
	 * Get the observation at t.
	 */
	private int obs(int t) {
		return observations.get(t);
	}

	@Override
	public int length() {
		return length;
	}

	@Override
	public List<Integer> observations() {
		return Collections.unmodifiableList(observations);
	}
}
