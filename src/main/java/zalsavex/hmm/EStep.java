/*
 * Defines how HMM posteriors are computed: compute runs once on an observation sequence and
 * parameters, and after that length, observations, the one-node and two-node posteriors and logll
 * read its cached results. The nested test runs two implementations on the same sampled sequence,
 * folds each result into a SuffStat and checks that the results agree within a threshold.
 */
package zalsavex.hmm;

import java.util.List;
import java.util.Random;

import nuts.util.ApproxConsistencyCheck;

/**
 * Compute posterior distribution for an HMM
 */
public interface EStep {
	/** Heavy computation here */
	void compute(List<Integer> obs, Param param);
	/** Get cached values */ 
	int length();
	List<Integer> observations();
	double[] oneNodePosterior(int t);
	double[][] twoNodesPosterior(int t);
	double logll();
	
	static class EStepTest extends ApproxConsistencyCheck<EStep>{
		private Param params;
		private List<Integer> obs;

		/**
		 * Seed 1 and the 3-state, 2-symbol setup are the same as in main, so the parameters main
		 * prints are the ones being tested.
		 */
		public EStepTest(){
			Random rand = new Random(1);
			int nState = 3;
			int nObs = 2;
			params = ParamUtils.randomUniParam(rand, nState, nObs);
			
			int length = 20;
			obs = ParamUtils.generateObservations(rand, params, length);
		}
		
		@Override
		public MetricElt test(EStep implementation) {
			implementation.compute(obs, params);
			SuffStat suffStat = new SuffStat(params.nStates(), params.nObs());
			suffStat.addFromPosterior(implementation);
			return suffStat;
		}
	
		public static void main(String args[]){
			Random rand = new Random(1);
			int nState = 3;
			int nObs = 2;
			Param params = ParamUtils.randomUniParam(rand, nState, nObs);
			System.out.println(params.toString());
			
			int length = 20;
			ParamUtils.generateStateObservations(rand, params, length);
			
			EStepTest test = new EStepTest();
			test.threshold = 0.05;
			if(!test.consistent(
					new EStep[]{new RescaledBaumWelch(), 
								new GibbsEStep(new Random(1))})){
				System.out.println(test.report());
			}
		}
	}
}
