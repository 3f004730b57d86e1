/*
 * Assembles measure-factorization belief propagation over a multi-site factor graph. Callers add
 * approximating families, each with a weight alpha: tree-cover subgraphs, per-node HMMs, or a
 * multi-input HMM. Then they call getMFBP. Each add merges the nodes it touches into a shared
 * rich-node set. That set decides which unaries become parameters and, together with the query
 * set, which nodes the empty working vector covers. The approximation and alpha lists grow in
 * step.
 */
package galvavia.factor.multisites;

import galvavia.factor.multihmm.MultiInputHMM;
import galvavia.factor.multihmm.MultiInputHMMExpFam;
import galvavia.measurefacto.ExponentialFamily;
import galvavia.measurefacto.MFBeliefProp;
import galvavia.measurefacto.PointwiseOperationApplicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nuts.math.Graph;

public class MSMeasureFacto<N> {

	private final Set<N> richNodesSet = new HashSet<N>();
	private final Set<N> querySet;
	private final MSFactorGraph<N> fullFactorGraph;
	private final List<ExponentialFamily<MSUnaryMap<N>>> approximations = new ArrayList<ExponentialFamily<MSUnaryMap<N>>>();
	private final List<Double> alphas = new ArrayList<Double>();
	private final MSMFOptions options;
	
	/**
	 * Adds one family and one alpha per subgraph, all sharing the same alpha. The rich nodes are
	 * merged first, so each family receives the updated set.
	 */
	public void addTreeCoverFactors(Collection<Graph<N>> subGraphs, Set<N> richNodes, double alpha) {
		richNodesSet.addAll(richNodes);
		for (Graph<N> subGraph : subGraphs) {
			SubGraphExponentialFamily<N> treeApprox = new SubGraphExponentialFamily<N>(fullFactorGraph, subGraph, this.richNodesSet, this.querySet, options.useOverComplete);
			approximations.add(treeApprox);
			alphas.add(alpha);
		}
	}
	
	public void addSingleNodeHMMs(Set<N> nodes, double[][] trans, double alpha) {
		// This is a uniform start: with 4 states, each entry is 0.25.
		double[] init = new double[trans.length];
		Arrays.fill(init, 1.0 / trans.length);
		addSingleNodeHMMs(nodes, init, trans, alpha);
	}
	
	public void addSingleNodeHMMs(Set<N> nodes, double[] init, double[][] trans, double alpha) {
		alphas.add(alpha);
		richNodesSet.addAll(nodes);
		approximations.add(new SingleNodeHMMs(nodes, init, trans, options.useOverComplete));
	}
	
	public void addPhenotypeHMM(List<N> inputAddresses, MultiInputHMM hmm, double alpha) {
		alphas.add(alpha);
		richNodesSet.addAll(inputAddresses);
		approximations.add(new MultiInputHMMExpFam(inputAddresses, hmm, options.useOverComplete));
	}
	
	public MSMeasureFacto(Set<N> querySet, MSFactorGraph<N> fullFactorGraph, MSMFOptions options) {
		this.options = options;
		this.querySet = querySet;
		this.fullFactorGraph = fullFactorGraph;
	}
	
	/**
	 * Parameters drop each site's last state (skipLast) when useOverComplete is false, while the
	 * empty vector always keeps every state.
	 */
	public MFBeliefProp<MSUnaryMap<N>> getMFBP() {
		if (approximations.size() != alphas.size())
			throw new RuntimeException();
		MSUnaryMap<N> param = getParameters();
		return new MFBeliefProp<MSUnaryMap<N>>(param, getEmptyVector(), approximations, getApplicator(), alphas, options.correction, options.useSum);
	}
	
	private PointwiseOperationApplicator<MSUnaryMap<N>> getApplicator() {
		return new MSPointwiseOperatedApplicator<N>();
	}
	
	private MSUnaryMap<N> getEmptyVector() {
		// The vector covers query and rich nodes, with every entry NaN.
		Set<N> alls = new HashSet<N>();
		alls.addAll(this.querySet);
		alls.addAll(this.richNodesSet);
		return MSUnaryMap.emptyCopy(fullFactorGraph, alls, false);
	}
	
	public MSUnaryMap<N> getParameters() {
		// skipLast is the negation of useOverComplete.
		return MSUnaryMap.fromMSFactorGraphUnaryParameters(fullFactorGraph, richNodesSet, !options.useOverComplete);
	}
	
}
