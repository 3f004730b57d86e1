/*
 * Approximates HMM posteriors by single-site Gibbs sampling: each iteration picks a random time
 * step and redraws its hidden state given the emission and the currently sampled neighbours. After
 * burn-in, each visit is tallied into per-step state counts and adjacent-pair counts, and the
 * posterior getters normalize copies of these counts when called. The sample array starts with
 * every step in state 0 and persists across iterations, so compute must finish before the getters
 * are read.
 */
package zalsavex.hmm;

import fig.basic.NumUtils;
import fig.prob.SampleUtils;

import java.util.Collections;
import java.util.List;
import java.util.Random;

import nuts.util.MathUtils;

public class GibbsEStep implements EStep{
	private Random rand;
	private List<Integer> observations;
	private int length;
	private Param param;
	private double[][] counts;
	private double[][][] twoNodesTotalCount;
	private int[] sample;
	/**
	 * Shared with resample, which compares it against burnin to decide whether to count.
	 */
	private int currentIter = 0; // zero-based. 
	private int maxIter = 10000000; // total number of Gibbs iterations
	private int burnin = 1000000; // nothing is counted before the burn-in.
	
	public GibbsEStep(Random rand){
		this.rand = rand;
	};
	
	@Override
	public void compute(List<Integer> observations, Param param) {
		init(observations, param);
		
		currentIter = 0;
		while(currentIter < maxIter){
			// sample a single updatable node each iter.
			int node = rand.nextInt(length);
			resample(node);
			currentIter++;
		}
	}

	@Override
	public double[] oneNodePosterior(int t) {
		double[] result = counts[t].clone();
		NumUtils.normalize(result);
		return result;
	}

	@Override
	public double[][] twoNodesPosterior(int t) {
		double[][] result = new double[param.nStates()][param.nStates()];
		for(int i = 0;i < param.nStates(); ++i){
			for(int j = 0;j < param.nStates(); ++j){
				result[i][j] = twoNodesTotalCount[t][i][j];
			}
		}
		MathUtils.normalize(result);
		return result;
	}
	
	private void init(List<Integer> observations, Param param){
		this.observations = observations;
		length = observations.size();
		this.param = param;
		// Init. counter
		counts = new double[length][param.nStates()];
		// There is one pair table per adjacent pair, so an empty sequence cannot be handled here.
		twoNodesTotalCount = new double[length-1][param.nStates()][param.nStates()];
		
		sample = new int[length];
	}
	
	/**
	 * Resample an updatable at time t based on the sampled 
	 * neighbors.
	 */
	public void resample(int t){
		// The conditional is proportional to the emission of obs(t), times the transition from the
		// previous sampled state (or the initial probability at t=0), times the transition into
		// the next sampled state.
		double prs[] = new double[param.nStates()];
		for(int s = 0; s < param.nStates(); ++s){
			prs[s] = param.emiMtx.p(s, obs(t));
			
			if(t != 0){
				prs[s] *= param.transMtx.p(sample[t-1], s);
			}else{
				prs[s] *= param.initVec.p(s);
			}
			
			if(t != length - 1){
				prs[s] *= param.transMtx.p(s, sample[t+1]);
			}
		}
		NumUtils.normalize(prs);
		sample[t] = SampleUtils.sampleMultinomial(rand, prs);
		
		// Counting
		if(currentIter > burnin){
			// One-node posteriors.
			counts[t][sample[t]] += 1;
			
			// Two-node joint posterior
			if(t != 0)
				twoNodesTotalCount[t-1][sample[t-1]][sample[t]] += 1;
			// A pair is tallied whenever either of its ends is resampled, so pair totals differ
			// from node totals. Each table is normalized on its own, so only proportions matter.
			if(t != length - 1)
				twoNodesTotalCount[t][sample[t]][sample[t + 1]] += 1;
		}
	}

	@Override
	public double logll() {
		return 0;
	}
	
	private int obs(int t){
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
