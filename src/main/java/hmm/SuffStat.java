/*
 * Accumulates expected counts for HMM re-estimation: the initial state, state-to-state transitions
 * and state-by-observation emissions. Counts come either from a fully observed state sequence as
 * hard counts of 1, or from an EStep's posteriors as fractional counts. Repeated add calls keep
 * summing into the same arrays. d gives a distance between two accumulators for approximate
 * consistency checks.
 */
package hmm;

import java.util.List;

import nuts.util.ApproxConsistencyCheck;
import nuts.util.MathUtils;

public class SuffStat implements ApproxConsistencyCheck.MetricElt {

	private double[][] sumOfTwoNodesPost;
	private double[] sumOfInitPost;
	private double[][] sumOfEmiPost;
	
	public SuffStat(int nStates, int nObs) { 
		this.sumOfTwoNodesPost = new double[nStates][nStates];
		this.sumOfInitPost = new double[nStates];
		this.sumOfEmiPost = new double[nStates][nObs];
	}
	
	/**
	 * Example: states [0,1,1] with observations [2,0,2] add 1 to init[0], to emissions [0][2],
	 * [1][0] and [1][2], and to transitions [0][1] and [1][1].
	 */
	public void addFromFullObservation(List<Integer> state, List<Integer> obs) {
		if (state.size()!=obs.size()) throw new RuntimeException();
		sumOfInitPost[state.get(0)] += 1.;
		for (int t=0; t<state.size(); ++t) {
			sumOfEmiPost[state.get(t)][obs.get(t)] += 1.;
			if (t!=state.size()-1)
			sumOfTwoNodesPost[state.get(t)][state.get(t+1)] += 1.;
		}
	}
	
	/**
	 * The eStep must already be computed. Emission counts cover every position, while transition
	 * counts stop one short because twoNodesPosterior(t) looks at t+1.
	 */
	public void addFromPosterior(EStep eStep) {
		addInitial(eStep.oneNodePosterior(0));
		for (int t=0; t<eStep.length()-1; ++t) {
			add(eStep.oneNodePosterior(t),eStep.observations().get(t), eStep.twoNodesPosterior(t));
		}
		add(eStep.oneNodePosterior(eStep.length()-1),eStep.observations().get(eStep.length()-1));
	}
	
	private void addInitial(double[] firstNodePost) {
		for (int s=0; s<firstNodePost.length; ++s)
			sumOfInitPost[s] += firstNodePost[s];
	}
	
	private void add(double[] oneNodePost, int obs) {
		for (int s=0; s<oneNodePost.length; ++s) 
			sumOfEmiPost[s][obs] += oneNodePost[s];
	}
	
	private void add(double[] oneNodePost, int obs, double[][] twoNodePost) {
		add(oneNodePost, obs);
		for (int s1=0; s1<oneNodePost.length; ++s1)
			for (int s2=0; s2<oneNodePost.length; ++s2)
				sumOfTwoNodesPost[s1][s2] += twoNodePost[s1][s2];
	}
	
	public int nState() {
		return sumOfTwoNodesPost.length;
	}
	
	public int nObs() {
		return sumOfEmiPost[0].length;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Init. node posterior:\n"+MathUtils.toString(sumOfInitPost));
		builder.append("Two nodes posterior:\n"+MathUtils.toString(sumOfTwoNodesPost));
		builder.append("Emission posterior:\n"+MathUtils.toString(sumOfEmiPost));
		return builder.toString();
	}
	
	@Override
	public double d(Object other) {
		if (other==this) return 0;
		if (!(other instanceof SuffStat)) return Double.POSITIVE_INFINITY;
		SuffStat cast = (SuffStat) other;
		if (nState()!=cast.nState() || nObs()!=cast.nObs())
			return Double.POSITIVE_INFINITY;
		return MathUtils.frobeniusInfty(sumOfTwoNodesPost, cast.sumOfTwoNodesPost)+
				MathUtils.frobeniusInfty(sumOfEmiPost, cast.sumOfEmiPost)+
				MathUtils.frobeniusInfty(sumOfInitPost, cast.sumOfInitPost);
	}
	
	public double[][] getSumOfEmiPost() {
		return MathUtils.clone(sumOfEmiPost);
	}
	
	public double[] getSumOfInitPost() {
		// Returns a copy, so callers cannot alter the accumulated counts.
		return sumOfInitPost.clone();
	}
	
	public double[][] getSumOfTwoNodesPost() {
		return MathUtils.clone(sumOfTwoNodesPost);
	}
	
}
