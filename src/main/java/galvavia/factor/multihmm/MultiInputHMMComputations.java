/*
 * Runs inference on the multi-input HMM in two stages. A small star-shaped factor graph, with the
 * hidden state linked to each input, fuses the input messages into one per-time-step evidence
 * table. Baum-Welch then runs along the chain over that table. For moments, the chain's one-node
 * marginals are pushed back through a second star graph to obtain moments at each input.
 */
package galvavia.factor.multihmm;

import galvavia.algo.FactorGraphSumProduct;
import galvavia.factor.FactorUtils;
import galvavia.factor.multisites.MSFactorGraph;
import galvavia.factor.multisites.MSUnaryFactor;
import galvavia.factor.multisites.MSUnaryScaledFactor;

import hmm.RescaledBaumWelch;

import java.util.ArrayList;
import java.util.List;

import nuts.math.TrMtx;

/**
 * 
 * Message passing computations for the multi-input HMM, using a small
 * factor graph between the hidden state and the inputs, and Baum-Welch
 * along the chain.
 * 
 *
 */
public class MultiInputHMMComputations {

	
	/**
	 * Inputs use node ids 0..nInputs-1, so the next integer is free for the hidden node; with 3
	 * inputs the hidden node is 3.
	 */
	public static Integer hiddenState( MultiInputHMM hmm){
		return hmm.nInputs();
	}
	
	/**
	 * Computes the log norm of 
	 * 
	 * \sum _h 
	 * p(h_0)p(h_1|h_0)...p(h_T|h_T-1) * \prod_i p(v_{i,t} | h_t ) 
	 * m_{0->1}(h_0) .. m_{T->T-1}(h_T-1)
	 * \prod_i m_{v_{i,t} -> h_t } (h_t)
	 * 
	 * @return the log norm
	 */
	public static double logNorm(List<double[][]> input,
			MultiInputHMM hmm) {
		 RescaledBaumWelch bw = getBaumWelchAlgorithm( input, hmm, false);
		 return bw.logll() + createTemporaryFactorGraph(input, (double[][]) null, hmm).moment( hiddenState( hmm)).logNorm();
	}
	private static RescaledBaumWelch getBaumWelchAlgorithm( List<double[][]> input, MultiInputHMM hmm1 , boolean normMatters){
		// This switches off TrMtx checks for every later caller as well, not just this
		// computation.
		TrMtx.doChecks = false;
		double[][] trans = hmm1.transitions;
		double[] initDist = hmm1.initialDistribution;
		double[] endDist = hmm1.endingDistribution;
		FactorGraphSumProduct<Integer> tempFactorGraph = createTemporaryFactorGraph(input,(double[][]) null, hmm1);
		// Row i holds the fused evidence for time step i; the normalised values drop the overall
		// scale.
		double[][] processedInput = ((MSUnaryFactor)tempFactorGraph.moment( hiddenState( hmm1  ))).normalizedValues();
		if(normMatters){
			// Multiplying every entry by exp(logNorm) restores the dropped scale, so the chain
			// log-likelihood includes it; moment computation skips this because scale cancels in
			// marginals.
			double norm = Math.exp( tempFactorGraph.moment( hiddenState( hmm1)).logNorm() );
			for( int i = 0; i < processedInput.length; i ++){
				for( int j = 0; j < processedInput[0].length; j++ ){
					processedInput[i][j] = processedInput[i][j] * norm;
				}
			}	
		}
		int len = processedInput.length;
		// The ending distribution is folded into the last time step's evidence, so sequences are
		// weighted by how likely they are to stop in each state.
		for( int i =0; i < endDist.length; i++){
			processedInput[len-1][i] *= endDist[i] ;
		}
		RescaledBaumWelch bw = new RescaledBaumWelch();
		bw.compute(initDist, trans, processedInput);
		return bw;
	}
	
	public static List<MSUnaryScaledFactor> computeMoments(List<double[][]> input, MultiInputHMM hmm1){
		RescaledBaumWelch bw = getBaumWelchAlgorithm(input, hmm1, false );
		double[][] moments = bw.allOneNodeMoments();
		// No input unaries are set this time. The chain's marginals sit on the hidden node, and
		// each input's moment comes from passing them through its emission factor.
		FactorGraphSumProduct<Integer> outputFactorGraph = createTemporaryFactorGraph(null, moments, hmm1);
		List<MSUnaryScaledFactor> result = new ArrayList<>();
		for( int i =0; i < hmm1.nInputs(); i++){
			result.add( (MSUnaryScaledFactor) outputFactorGraph.moment( i ));
		}
		return result;
	}
 	public static FactorGraphSumProduct<Integer> createTemporaryFactorGraph(List<double[][]> input, double[][] output, MultiInputHMM hmm ){
		MSFactorGraph<Integer>  fg = FactorUtils.newFactorGraph();
		for( int i=0; i < hmm.nInputs(); i++){
			if( input !=null ){
				fg.addUnary( i , input.get(i));
			}
			// The emission factor links the hidden node to input i, with the matrix given in both
			// orientations.
			fg.addBinary(hiddenState(hmm) , i, hmm.emissions[i], hmm.transposedEmissions[i]);
		}
		if( output != null){
			fg.addUnary( hiddenState( hmm), output);
		}
		FactorGraphSumProduct<Integer> miniSP = new FactorGraphSumProduct<>();
		miniSP.init( fg);
		return miniSP;
	}
	
}
