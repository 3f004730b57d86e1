/*
 * Holds, per node, a [site][state] array used as parameters, working vectors or moments. Maps are
 * built from a factor graph's unaries, either normalized or, for an empty copy, all NaN, or from
 * an inference algorithm's moments. With skipLast, each site's last state is stored as NaN. For
 * factor-graph parameters, the other states are also divided by that last value. Arrays are
 * returned by reference, so callers update them in place.
 */
package galvavia.factor.multisites;

import galvavia.algo.FactorGraphInferenceAlgorithm;
import galvavia.factor.IdentityFactor;
import galvavia.factor.UnaryFactor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import nuts.tui.Table;

public class MSUnaryMap<N> {
	
	public final boolean skipLast;
	
	private final Map<N,double[][]> data;
	
	private MSUnaryMap(Map<N,double[][]> data, boolean skipLast) {
		this.skipLast = skipLast;
		this.data = data;
	}

	public static <N> MSUnaryMap<N> fromMSFactorGraphUnaryParameters(MSFactorGraph<N> fg, Collection<N> nodes, boolean skipLast) {
		return _fromFactorGraph(fg, nodes, false, skipLast);
	}
	
	public static <N> MSUnaryMap<N> emptyCopy(MSFactorGraph<N> fg, Collection<N> nodes, boolean skipLast) {
		return _fromFactorGraph(fg, nodes, true, skipLast);
	}
	
	/**
	 * fg.getUnary fills identity leaves with ones first, so the identity branch only meets nodes
	 * with two or more neighbours.
	 */
	private static <N> MSUnaryMap<N> _fromFactorGraph(MSFactorGraph<N> fg, Collection<N> nodes, boolean makeEmpty, boolean skipLast) {
		int nSites = fg.nSites();
		Map<N,double[][]> data = new HashMap<N,double[][]>();
		for (N node : nodes) {
			double[][] current = null;
			UnaryFactor factor = fg.getUnary(node);
			if (factor == IdentityFactor.identity) {
				int nStates = fg.nStates(node);
				current = new double[nSites][nStates];
				for (int site=0; site<nSites; ++site) {
					for (int state=0; state<nStates; ++state) {
						// An identity unary stands for all ones, which stay ones after division by
						// the last state.
						current[site][state] = makeEmpty || (skipLast && state == nStates-1) ? Double.NaN : 1;
					}
				}
			} else {
				MSUnaryFactor cast = (MSUnaryFactor) factor;
				double[][] model = cast.normalizedValues();
				current = new double[nSites][cast.nStates()];
				for (int site=0; site<cast.nSites(); ++site) {
					// With skipLast, the site row 0.2, 0.3, 0.5 becomes 0.4, 0.6, NaN.
					double inverseOfLastValue = skipLast ? 1 / model[site][cast.nStates()-1] : 1;
					for (int state=0; state<cast.nStates(); ++state) {
						current[site][state] = makeEmpty || (skipLast && state == cast.nStates()-1) ? Double.NaN : model[site][state] * inverseOfLastValue;
					}
				}
			}
			data.put(node, current);
		}
		return new MSUnaryMap<N>(data, skipLast);
	}
	
	/**
	 * Rows are cloned, so in-place updates leave the algorithm's arrays untouched. With skipLast,
	 * the last state of each site becomes NaN.
	 */
	public static <N> MSUnaryMap<N> fromMoments(FactorGraphInferenceAlgorithm<N> algorithm, Collection<N> nodes, boolean skipLast) {
		Map<N,double[][]> data = new HashMap<N,double[][]>();
		for (N node : nodes) {
			MSUnaryFactor factor = (MSUnaryFactor) algorithm.moment(node);
			double[][] values = factor.normalizedValues().clone();
			for (int site=0; site<values.length; ++site) values[site] = values[site].clone(); {
				if (skipLast) {
					for (int site=0; site<values.length; ++site) {
						values[site][values[0].length-1] = Double.NaN;
					}
				}
			}
			data.put(node, values);
		}
		return new MSUnaryMap<N>(data, skipLast);
	}
	
	public Collection<N> nodes() {
		// This is the live key view of the backing map.
		return this.data.keySet();
	}
	
	public double[][] getUnaryArray(N node) {
		return data.get(node);
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		for (N node : nodes()) {
			result.append(node + ":\n" + Table.toString(getUnaryArray(node)) + "\n\n");
		}
		return result.toString();
	}
	
	/**
	 * Sets each site's last state to 1 in place, its ratio to itself, replacing the NaN
	 * placeholders. The state count comes from the first site.
	 */
	public void setLastStatesToOne() {
		for (N node : nodes()) {
			double[][] current = getUnaryArray(node);
			for (int site=0; site<current.length; ++site) {
				current[site][current[0].length-1] = 1;
			}
		}
	}
	
}
