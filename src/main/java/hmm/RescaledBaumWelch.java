/*
 * Runs forward-backward inference on a hidden Markov chain with per-step rescaling, so long chains
 * do not underflow. compute fills the tables, either from an observation list and a Param or from
 * an initial vector, a transition matrix and a per-step table of unary potentials that replaces
 * emissions. A forward pass normalises each forward vector and keeps its sum in resc. A backward
 * pass then divides by those sums, so logll, oneNodePosterior and twoNodesPosterior all read the
 * shared tables. compute must run before any of these queries, and each compute replaces the
 * previous tables.
 */
package hmm;

import fig.basic.NumUtils;
import fig.basic.Pair;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import nuts.math.TrMtx;
import nuts.util.MathUtils;

/**
 * Baum--Welch algorithm for HMM with rescaling
 */
public class RescaledBaumWelch implements EStep{

	private List<Integer> observations; // observations
	private int length; // length of observations - the length of the chain
	private Param param; // here we keep a pointer to the parameter object
	/**
	 * Per-step, per-state weights that emissionPotential uses in place of the emission matrix
	 * whenever useUnaryPot is set.
	 */
	private double[][] unaryPotentials;
	private boolean useUnaryPot;

	private double[][] back; // backward node potentials
	private double[][] forw; // forward node potentials
	/**
	 * Each forward vector is divided by this sum, and the backward pass divides by the same sum
	 * one step ahead. The logs of these sums add up to the log-likelihood.
	 */
	private double[] resc; // sum of forward potentials at each nodes
	
	@Override
	public void compute(List<Integer> obs, Param par) {
		init(obs, par);
		_compute();
	}
	
	public void compute(double[] init, double[][] trans, double[][] unaryPot) {
		init(init, trans, unaryPot);
		_compute();
	}
	
	/**
	 * The forward loop must finish first, because each backward step divides by resc[t+1], which
	 * only the forward pass sets.
	 */
	private void _compute() {
		for (int t=0; t<length; ++t) {
			forw(t);
		}
		for (int t=length-1; t>=0; --t) {
			back(t);
		}
	}

	private void init(List<Integer> obs, Param par) {
		unaryPotentials = null;
		useUnaryPot = false;
		observations = obs; 
		length = observations.size(); 
		param = par;
		initTables(length, par.nStates());
	}
	
	/**
	 * Sizes come from the fields length and param rather than the arguments, so both init methods
	 * must set those fields before calling this.
	 */
	private void initTables(int len, int nstates) {
		back = new double[length][param.nStates()];
		forw = new double[length][param.nStates()];
		resc = new double[length];
	}
	
	private void init(double[] init, double[][] trans, double[][] unaryPot) {
		unaryPotentials = unaryPot;
		useUnaryPot = true;
		observations = null;
		length = unaryPot.length;
		param = createParam(init, trans);
		initTables(length, trans.length);
	}
	
	/**
	 * Param needs an emission matrix, so a single column of ones is built. It is never read,
	 * because the potential-based init sets useUnaryPot.
	 */
	private Param createParam(double[] initAr, double[][] transAr) {
		TrMtx tr = new TrMtx(transAr);
		double[][] emiAr = new double[transAr.length][1];
		for (int i=0; i<transAr.length; ++i) 
			emiAr[i][0] = 1;
		TrMtx emi = new TrMtx(emiAr);
		TrMtx.PrVec init = new TrMtx.PrVec(initAr);
		return new Param(init, tr, emi);
	}
	
	@Override
	public double logll() {
		double sum = 0;
		for (int t=0; t<length; ++t) {
			sum += Math.log(resc[t]);
		}
		return sum;
	}
	
	
	public double[][] allOneNodeMoments(){
		double[][] result = new double[length][];
		for(int t=0;t<length;t++){
			result[t]=oneNodePosterior(t);
		}
		return result;
	}
	
	@Override
	public final double[] oneNodePosterior(final int t){
		return MathUtils.pointwiseMultiply(back[t], forw[t]);
	}

	
	@Override
	public double[][] twoNodesPosterior(final int t){
		double[][] result = new double[param.nStates()][param.nStates()];
		
		for(int s1=0;s1<param.nStates();s1++){
			for(int s2=0;s2<param.nStates();s2++){
				//ITERATE OVER NODES, EDGES AND EMISSIONS
				result[s1][s2] = forw[t][s1]*back[t+1][s2]*param.transMtx.p(s1, s2) 
						*emissionPotential(t+1,s2)/resc[t+1];
			}
		}
		return result;
	}
	
	private final double emissionPotential(int t, int s) {
		return useUnaryPot?unaryPotentials[t][s]:param.emiMtx.p(s, obs(t));
	}
	
	private void forw(int t){
		double norm=0;
		for(int s=0;s<param.nStates();s++){
			forw[t][s] = unscaledForw(t,s);
			norm+=forw[t][s];
		}
		resc[t] = norm;
		// resc[t] keeps the pre-normalisation sum, e.g. unscaled values 0.1 and 0.3 give
		// resc[t]=0.4 and forw[t] of 0.25 and 0.75.
		NumUtils.normalize(forw[t]);
	}
	
	/**
	 * At t=0 the initial probability stands in for the message from the previous step. Later steps
	 * sum the transitions from every earlier state, weighted by the already-normalised forw[t-1].
	 */
	private final double unscaledForw(final int t, final int s) {
		//MESSAGE FROM PARENT OR ROOT
		double trScore;
		if (t==0)
			trScore = param.initVec.p(s); // initialization
		else {
			trScore=0.0;
			for(int ps=0;ps<param.nStates();ps++) // compute from the previous position
				trScore+=param.transMtx.p(ps, s)*forw[t-1][ps];
		}
		return trScore*emissionPotential(t, s);
	}
	
	
	private void back(int t){
		for(int s=0;s<param.nStates();s++){
			back[t][s] = back(t,s);
		}
	}
	
	/**
	 * The last position returns 1. Earlier positions sum over next states and divide by resc[t+1],
	 * which keeps back on the same scale as forw.
	 */
	private double back(final int t, final int s){
		if(t==length-1) return 1;//ROOT NODE

		double sum=0;
		
		for(int ns=0;ns<param.nStates();ns++){
			sum+=param.transMtx.p(s, ns) //FROM C->P TR PROB
					*emissionPotential(t+1, ns)
					*back[t+1][ns]; //MESSAGE FROM CHILDREN
		}
		
		return sum/resc[t+1]; //SEND MESSAGE BASED ON CHILDREN
	}
	
	private int obs(int t) {
		return observations.get(t);
	}
	
	/**
	 * Get length of the chain
	 */
	@Override
	public int length() {
		return length;
	}
	
	@Override
	public List<Integer> observations() {
		return Collections.unmodifiableList(observations);
	}

	// -- main for testing --
	
	public static void main(String[] args) {
		// Draws random parameters and one state/observation sequence of length 100, then averages
		// the time of ten compute runs. For each position it prints the posterior, the true state
		// and the posterior sum.
		Random rand = new Random(2);
		// generate parameters
		Param params = ParamUtils.randomUniParam(rand, 60, 40);
		int length = 100;
		Pair<List<Integer>, List<Integer>> pair = ParamUtils.generateStateObservations(rand, params, length);
		// create the EM estimator
		RescaledBaumWelch e = new RescaledBaumWelch();
		double sum=0,N=0;
		for (int i=0; i<10; ++i) {
			// compute the E-step using observations
			long t1 = System.currentTimeMillis();
			e.compute(pair.getSecond(), params);
			long t2 = System.currentTimeMillis();
			sum += (double)(t2-t1);
			++N;
		}
		System.out.println("time: "+(sum/N));
		// check results
		for (int t=0; t<length; ++t) {
			System.out.println(""+t+":"+Arrays.toString(e.oneNodePosterior(t))+
					" actual:"+pair.getFirst().get(t)+", sum: "+MathUtils.sum(e.oneNodePosterior(t)));
		}
		
	}

}
