/*
 * Accumulates expected counts for an HMM: initial-state mass, state-to-state transition mass and
 * state-to-symbol emission mass. These come either from exact state and observation sequences or
 * from an EStep's posteriors. Many sequences can be added to one instance, and MStep normalizes
 * the copies returned by the getters. As a consistency-check element, its distance to another
 * SuffStat lets two EStep implementations be compared.
 */
package zalsavex.hmm;

import java.util.List;

import nuts.util.ApproxConsistencyCheck;
import nuts.util.MathUtils;

/**
 * Sufficient statistics is the sum of several posteriors
 */
public class SuffStat implements ApproxConsistencyCheck.MetricElt{
	// Either sum or average. need to normalize at some point though.
	
	private double sumOfTwoNodesPost[][];
	private double sumOfInitPost[];
	private double sumOfEmiPost[][];

	/** Storage for suffstats calculation */
	public SuffStat(int nStates, int nObs){
		sumOfTwoNodesPost = new double[nStates][nStates];
		sumOfInitPost = new double[nStates];
		sumOfEmiPost = new double[nStates][nObs];
	}
	
	/**
	 * Both lists must be the same length and non-empty, since the first state is read
	 * unconditionally.
	 */
	public void addFromFullObservation(List<Integer> state, List<Integer> obs){
		if(state.size() != obs.size()){
			throw new RuntimeException();
		}
		// update counting for transition and emission
		sumOfInitPost[state.get(0)] += 1;
		for(int t = 0; t < state.size(); ++t){
			// Emission
			sumOfEmiPost[state.get(t)][obs.get(t)] += 1;
			
			// Transition
			if(t != state.size() - 1)
				sumOfTwoNodesPost[state.get(t)][state.get(t+1)] += 1;
		}
	}
	
	/**
	 * Reads cached posteriors, so eStep.compute must already have run and length must be at least
	 * 1. For a length of 3, steps 0 and 1 add emission and pair mass and step 2 adds emission
	 * only, having no successor.
	 */
	public void addFromPosterior(EStep eStep){
		addInitial(eStep.oneNodePosterior(0));
		for(int t = 0;t < eStep.length() - 1; ++t){
			add(eStep.oneNodePosterior(t), eStep.observations().get(t), 
					eStep.twoNodesPosterior(t));
		}
		add(eStep.oneNodePosterior(eStep.length()-1), 
				eStep.observations().get(eStep.length()-1));
	}
	
	private void addInitial(double[] firstNodePost){
		for(int s = 0; s < firstNodePost.length; ++s)
				sumOfInitPost[s] += firstNodePost[s];	
	}
	
	private void add(double[] oneNodePost, int obs){
		for(int s = 0; s < oneNodePost.length; ++s)
				sumOfEmiPost[s][obs] += oneNodePost[s];	
	}
	
	private void add(double[] oneNodePost, int obs, double[][] twoNodePost){
		add(oneNodePost, obs);
		
		for(int s1 = 0; s1 < oneNodePost.length; ++s1)
			for(int s2 = 0; s2 < oneNodePost.length; ++s2)
				sumOfTwoNodesPost[s1][s2] += twoNodePost[s1][s2];
	}
	
	public int nState(){
		return sumOfTwoNodesPost.length;
	};
	
	/**
	 * Reads the first emission row, so at least one state is needed.
	 */
	public int nObs(){
		return sumOfEmiPost[0].length;
	}
	
	public String toString(){
		StringBuilder builder = new StringBuilder();
		
		builder.append("Init. node posterior:\n" + 
				MathUtils.toString(sumOfInitPost));
		builder.append("Two nodes posterior:\n" + 
				MathUtils.toString(sumOfTwoNodesPost));
		builder.append("Emission posterior:\n" + 
				MathUtils.toString(sumOfEmiPost));
		
		return builder.toString();
	}
	
	@Override
	public double d(Object other) {
		if(other == this) 
			return 0;
		else if(!(other instanceof SuffStat))
			return Double.POSITIVE_INFINITY;
		else{
			SuffStat cast = (SuffStat)other;
			if(nState() != cast.nState() || nObs() != cast.nObs()){
				return Double.POSITIVE_INFINITY;
			}else 
				return MathUtils.frobeniusInfty(sumOfTwoNodesPost, cast.sumOfTwoNodesPost) +
						MathUtils.frobeniusInfty(sumOfEmiPost, cast.sumOfEmiPost) +
						MathUtils.frobeniusInfty(sumOfInitPost, cast.sumOfInitPost);
		}
	}
	
	public double[][] getSumOfEmiPost(){
		return MathUtils.clone(sumOfEmiPost);
	}
	
	public double[] getSumOfInitPost(){
		return sumOfInitPost.clone();
	}
	
	public double[][] getSumOfTwoNodesPost(){
		return MathUtils.clone(sumOfTwoNodesPost);
	}
	
}
