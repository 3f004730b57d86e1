/*
 * Computes exact HMM posteriors with the forward-backward recursions and normalizes every step to
 * avoid underflow. compute first runs a forward pass that stores each step's normalizer, then a
 * backward pass that divides by those normalizers. The getters combine the two tables, the
 * parameters and the normalizers without further scaling.
 */
package zalsavex.hmm;

import fig.basic.NumUtils;
import fig.basic.Pair;

import java.util.Collections;
import java.util.List;
import java.util.Random;

import nuts.util.MathUtils;

/**
 * Forward-Backward algorithm with rescaling
 */
public class RescaledBaumWelch implements EStep{
	private List<Integer> observations;
	private int length;
	private Param param;
	
	// normalized forward and backward score
	private double[][] back;
	private double[][] forw;
	/**
	 * resc[t] is the sum of the unscaled forward scores at t, which is the probability of obs(t)
	 * given the earlier observations, so logll sums their logs.
	 */
	private double[] resc;// rescale
	
	/** Compute all potential functions */
	public void compute(List<Integer> observations, Param param){
		init(observations, param);
		
		// Heavy computation here
		// One step (forward) lookahead
		for(int t = 0;t < length; ++t)
			forw(t);
		// One step (backward) look back
		for(int t = length - 1;t >= 0; --t)
			back(t);
	}
	
	private void init(List<Integer> observations, Param param){
		this.observations = observations;
		length = observations.size();
		this.param = param;
		
		back = new double[length][param.nStates()];
		forw = new double[length][param.nStates()];
		resc = new double[length];
	}
	
	public double logll(){
		double sum = 0;
		for(int t = 0; t < length; ++t)
			sum += Math.log(resc[t]);
		return sum;
	}
	
	public double[] oneNodePosterior(int t){
		// forw[t] sums to one and back[t] is divided by the same normalizers, so the pointwise
		// product is already a normalized distribution.
		return MathUtils.pointwiseMultiply(back[t], forw[t]);
	}
	
	public double[][] twoNodesPosterior(int t){
		double[][] result = new double[param.nStates()][param.nStates()];
		for(int s1 = 0;s1 < param.nStates(); ++s1)
			for(int s2 = 0; s2 < param.nStates(); ++s2){
				// Scaled forward at t, times transition, times emission of obs(t+1), times scaled
				// backward at t+1, divided by the t+1 normalizer. t may go only up to length-2.
				result[s1][s2] = forw[t][s1] * back[t+1][s2] * 
					param.transMtx.p(s1, s2) * param.emiMtx.p(s2, obs(t+1)) / 
					resc[t+1];
			}
		return result;
	}
	
	/** Get potential */
	private void forw(int t){
		double norm = 0;
		for(int s = 0; s < param.nStates(); ++s){
			forw[t][s] = unscaledForw(t, s);
			norm += forw[t][s];
		}
		
		// For example, unscaled scores {0.02, 0.06} give resc[t]=0.08 and forw[t]={0.25, 0.75}.
		resc[t] = norm;
		// Normalized
		NumUtils.normalize(forw[t]);
	}
	private final double unscaledForw(int t, int s){
		double trScore;
		// Later steps sum transitions out of the already normalized previous row, so the scale
		// carries through the pass.
		if(t == 0)
			trScore = param.initVec.p(s);
		else {
			trScore = 0;
			for(int ps = 0; ps < param.nStates(); ++ps)
				trScore += param.transMtx.p(ps, s) * forw[t-1][ps];
		}
		return trScore * param.emiMtx.p(s, obs(t));
	}

	private void back(int t){
		for(int s = 0; s < param.nStates(); ++s)
			back[t][s] = back(t, s);
	}
	private double back(int t, int s){
		if(t == length - 1)
			return 1d;
		
		double sum = 0; 
		for(int ns = 0; ns < param.nStates(); ++ns)
			sum += param.transMtx.p(s, ns) * param.emiMtx.p(ns, obs(t+1)) * 
						back[t + 1][ns];
		// No need to normalize.
		return sum / resc[t+1];
	}
	
	private int obs(int t){
		return observations.get(t);
	}
	
	public int length(){
		return length;
	}
	
	public List<Integer> observations(){
		return Collections.unmodifiableList(observations);
	}
	
	/**
	 * Times compute on 20000 observations with 60 states and prints the mean wall-clock
	 * milliseconds over 10 runs.
	 */
	public static void main(String args[]){
		Random rand = new Random(2);
		int nState = 60;
		int nObs = 40;
		Param params = ParamUtils.randomUniParam(rand, nState, nObs);
			
		int length = 20000;
		Pair<List<Integer>, List<Integer>> pair = 
					ParamUtils.generateStateObservations(rand, params, length);
		RescaledBaumWelch e = new RescaledBaumWelch();
		double sum = 0; double N = 0;
		for(int i = 0; i < 10; ++i){
			long t1 = System.currentTimeMillis();		
			e.compute(pair.getSecond(), params);
			long t2 = System.currentTimeMillis();
			sum += t2 - t1; ++N;
		}
		
		System.out.println("time: " +  sum / N);
	}
}
