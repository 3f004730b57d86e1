/*
 * Exponential family whose moments come from the multi-input HMM. Incoming unary arrays are read
 * at the listed addresses in list order, which maps address k to input k of the HMM. Moments are
 * then computed, and the results are wrapped in a minimal inference object that MSUnaryMap can
 * read. The wrapper is kept for later extended-statistics requests.
 */
package galvavia.factor.multihmm;

import galvavia.algo.FactorGraphInferenceAlgorithm;
import galvavia.factor.FactorGraph;
import galvavia.factor.UnaryFactor;
import galvavia.factor.multisites.MSUnaryMap;
import galvavia.factor.multisites.MSUnaryScaledFactor;
import galvavia.measurefacto.ExtendedExponentialFamily;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Exponential family defined by a multi-input HMM, whose moments
 * are computed at the input addresses.
 * 
 *
 */
public class MultiInputHMMExpFam<N> implements ExtendedExponentialFamily<MSUnaryMap<N>>{

	private final List< N > inputAddresses;
	private final MultiInputHMM hmm;
	private final boolean useOverComplete;
	public MultiInputHMMExpFam(List< N > inputAddresses, MultiInputHMM hmm, boolean useOverComplete) {
		this.inputAddresses = inputAddresses;
		this.hmm = hmm;
		this.useOverComplete = useOverComplete;
	}
	private List<double[][]> castInput( MSUnaryMap<N> unaryMap ){
		List<double[][]> result = new ArrayList<>();
		for( N n : inputAddresses){
			result.add( unaryMap.getUnaryArray(n));
		}
		return result;
	}
	/**
	 * This is set only by moments, so getExtendedStatistics relies on moments having run first.
	 */
	FactorGraphInferenceAlgorithm<N> algo=null;
	
	@Override
	public MSUnaryMap<N> moments(MSUnaryMap<N> input){
		// This mutates the caller's map in place whenever the overcomplete form is off.
		if( !useOverComplete )input.setLastStatesToOne(); 
		List<MSUnaryScaledFactor> result = MultiInputHMMComputations.computeMoments(castInput(input), hmm);
		Map<N, MSUnaryScaledFactor> factorsMap = new HashMap<>();
		for(int i =0; i < inputAddresses.size(); i++){
			factorsMap.put( inputAddresses.get(i) ,result.get(i));
		}
		// Only moment lookups are supported; init and logZ throw, so this wrapper serves only as a
		// source of precomputed moments.
		algo = new FactorGraphInferenceAlgorithm<N>() {
			
			@Override
			public void init(FactorGraph<N> factorGraph) {
				throw new RuntimeException();
			}
			@Override
			public UnaryFactor moment(N node) {
				return (UnaryFactor) factorsMap.get(node);
			}
			@Override
			public double logZ() {
				throw new RuntimeException();
			}
		};
		// The third argument mirrors the setting applied to the input above, while
		// getExtendedStatistics always passes false.
		return MSUnaryMap.fromMoments( algo, inputAddresses, !useOverComplete );
	}
	@Override
	public MSUnaryMap<N> getExtendedStatistics() {
		return MSUnaryMap.fromMoments( algo,inputAddresses, false);
	}	

}
