/*
 * Applies element-wise operations to maps from nodes to [site][state] arrays. For each node
 * present in the main arguments and each site, apply gathers that site's row from every argument
 * and calls the operation once per state; the row is null where an argument lacks the node. All
 * arguments must agree on skipLast and, per node, on site and state counts. Under skipLast the
 * last state is never visited. normalize rescales each site row in place and returns the summed
 * log norms.
 */
package galvavia.factor.multisites;

import galvavia.measurefacto.PointwiseOperation;
import galvavia.measurefacto.PointwiseOperationApplicator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nuts.util.MathUtils;

public class MSPointwiseOperatedApplicator<N> implements PointwiseOperationApplicator<MSUnaryMap<N>> {
		
	public static <N> Collection<N> nodes(List<MSUnaryMap<N>> arguments) {
		Set<N> result = new HashSet<N>();
		for (MSUnaryMap<N> map : arguments) {
			result.addAll(map.nodes());
		}
		return result;
	}

	@Override
	public double normalize(MSUnaryMap<N> argument) {
		boolean skipLast = argument.skipLast;
		// skipLast maps hold NaN in their last state, so only full maps are accepted.
		if (skipLast) throw new RuntimeException();
		
		// Sums log norms: two sites with norms 2 and 4 give log 8.
		double logNorm = 0;
		for (N node : argument.nodes()) {
			double[][] current = argument.getUnaryArray(node);
			for (int site=0; site<current.length; ++site) {
				double norm = MathUtils.normalizeAndGetNorm(current[site], true);
				logNorm += Math.log(norm);
			}
		}
		return logNorm;
	}
	
	/**
	 * Returns the shared flag and throws on mixed flags. An empty collection leaves result null,
	 * and unboxing it throws.
	 */
	public boolean skipLast(Collection<MSUnaryMap<N>> args) {
		Boolean result = null;
		for (MSUnaryMap<N> arg : args) {
			boolean current = arg.skipLast;
			if (result == null)
				result = current;
			if (result != current)
				throw new RuntimeException();
		}
		return result;
	}

	@Override
	public void apply(PointwiseOperation operation, List<MSUnaryMap<N>> mainArguments, List<MSUnaryMap<N>> additionalArguments) {
		List<MSUnaryMap<N>> allArguments = new ArrayList<MSUnaryMap<N>>(mainArguments.size() + additionalArguments.size());
		allArguments.addAll(mainArguments);
		allArguments.addAll(additionalArguments);
		
		boolean skipLast = skipLast(allArguments);
		
		int nTotalArguments = allArguments.size();
		// One slot per argument is refilled for each site, so the operation sees rows by argument
		// index, main arguments first.
		double[][] passedArguments = new double[nTotalArguments][];
		// Nodes found only in additional arguments are not visited.
		for (N node : nodes(mainArguments)) {
			int nSites = nSites(allArguments, node);
			int nStates = nStates(allArguments,node,skipLast);
			for (int site=0; site<nSites; ++site) {
				for (int argIdx=0; argIdx<nTotalArguments; ++argIdx) {
					double[][] currentArray = allArguments.get(argIdx).getUnaryArray(node);
					passedArguments[argIdx] = currentArray == null ? null : currentArray[site];
				}
				for (int state=0; state<nStates; ++state) {
					// With 3 stored states and skipLast, only states 0 and 1 are passed.
					operation.apply(passedArguments, state);
				}
			}
		}
	}
	
	private int nStates(List<MSUnaryMap<N>> allArguments, N node, boolean skipLast) {
		return _n(allArguments, node, false) - (skipLast ? 1 : 0);
	}
	
	private int nSites(List<MSUnaryMap<N>> allArguments, N node) {
		return _n(allArguments, node, true);
	}
	
	/**
	 * Takes the count from each argument holding the node and throws on disagreement, or returns
	 * -1 if none holds it. The site count is the row count, and the state count is the first row's
	 * length.
	 */
	private int _n(List<MSUnaryMap<N>> allArguments, N node, boolean isNSites) {
		int n = -1;
		for (MSUnaryMap<N> map : allArguments) {
			double[][] currentArray = map.getUnaryArray(node);
			if (currentArray != null) {
				int currentN = isNSites ? currentArray.length : currentArray[0].length;
				if (n == -1)
					n = currentN;
				else if (n != currentN)
					throw new RuntimeException();
			}
		}
		return n;
	}
	
}
