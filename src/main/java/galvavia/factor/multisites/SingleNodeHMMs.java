/*
 * Computes per-node moments for a family where each node is handled by its own chain with fixed
 * initial and transition probabilities. moments wraps a per-node Baum-Welch computation as an
 * inference algorithm and hands it to MSUnaryMap.fromMoments.
 */
package galvavia.factor.multisites;

import galvavia.algo.FactorGraphInferenceAlgorithm;
import galvavia.factor.FactorGraph;
import galvavia.factor.UnaryFactor;
import galvavia.measurefacto.ExponentialFamily;

import hmm.RescaledBaumWelch;

import java.util.Set;

public class SingleNodeHMMs<N> implements ExponentialFamily<MSUnaryMap<N>>{
	private final boolean useovercomplete;
	private final Set<N> nodes;
	private final double[][] trans;
	private final double[] init;

	public SingleNodeHMMs(final Set<N> nodes,final double[] init, final double[][] trans, final boolean useovercomplete){
		this.nodes = nodes;
		this.init = init;
		this.trans=trans;
		this.useovercomplete=useovercomplete;
	}
	
	@Override
	public MSUnaryMap<N> moments(final MSUnaryMap<N> input) {		
		// Unless the overcomplete form is used, the input's last states are set to one before any
		// moments are computed.
		if(!useovercomplete)
			input.setLastStatesToOne();
		return MSUnaryMap.fromMoments(new FactorGraphInferenceAlgorithm<N>() {			
			@Override
			public void init(final FactorGraph<N> factorGraph) {
				throw new RuntimeException();
			}			
			// A new RescaledBaumWelch runs on this node's input array alone, and its one-node
			// moments are wrapped as a fresh factor.
			@Override
			public UnaryFactor moment(final N node) {
				final double[][] currentInput = input.getUnaryArray(node);
				final RescaledBaumWelch bw = new RescaledBaumWelch();
				bw.compute(init, trans, currentInput);
				final double[][] moments = bw.allOneNodeMoments();
				return MSUnaryScaledFactor.buildFactor(moments);
			}			
			@Override
			public double logZ() {
				throw new RuntimeException();
			}
		}, nodes, !useovercomplete);
	}
}
