/*
 * Keeps one series' observed measurements, its query times, and per-query counts of the symbols
 * that sampled hidden event sequences place at each query. Other code sets currentHiddenVariables
 * and then calls updateQueryStats. That method finds, for each query, the adjacent event pair
 * whose later event spans it and counts the earlier event's symbol. getQueryPosteriors turns those
 * counts into normalized frequencies. Time lookups match by closeness rather than exact equality.
 */
package gep.timeseries;

import gep.GEPMain;
import gep.model.SplitContext;
import gep.model.SufficientStatistics;
import gep.model.SufficientStatisticsImpl;
import gep.pmcmc.Generator;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import nuts.util.CollUtils;
import nuts.util.CounterMap;
import nuts.util.Indexer;
import nuts.util.MathUtils;

// We are only allowed to sample
// 1) Query locations
// 2) All events that happen with time smaller than that. 
public class Series {
	// One memory location can only be observed once!
	public final List<Double/*time*/> queries;
	public final Measurements observations;
	public boolean initialized = false;
	/**
	 * Keyed by query index, then by symbol; accumulates raw counts across all calls to
	 * updateQueryStats.
	 */
	public CounterMap<Integer/*queryIndex*/,Integer> queryStats = new CounterMap<Integer,Integer>();
	public SufficientStatistics<SplitContext,SplitContext> suffStats
	= new SufficientStatisticsImpl<SplitContext,SplitContext>(
			);
	public double previousLogLL = Double.NEGATIVE_INFINITY;
	public List<Event<SplitContext>> currentHiddenVariables = null;
	/**
	 * Includes both queries and measurements.
	 * @return All times in increasing order
	 */
	public List<Double> allTimes() {
		Set<Double> answer = CollUtils.set();
		answer.addAll(queries);
		answer.addAll(observations.getTimes());
		// Any time shared between queries and observations, or repeated within either list,
		// collapses in the set and makes the sizes differ.
		if (answer.size() != queries.size() + observations.size()) { 
			throw new RuntimeException();
		}
		List<Double> ordered = CollUtils.list(answer);
		Collections.sort(ordered);
		return ordered; 
	}
	public Series(
			Measurements observations,
			List<Double/*time*/> queries) {
		this.queries = queries;
		this.observations = observations;
	}
	public CounterMap<Integer, Integer> getQueryPosteriors() {
		CounterMap<Integer, Integer> result =
				new CounterMap<Integer, Integer>();
		// Normalizes a copy, so queryStats itself keeps raw counts for further updates.
		result.incrementAll(queryStats);
		result.normalize();
		return result;
	}

	public void updateQueryStats() {
		for (int queryIndex = 0; queryIndex < queries.size(); queryIndex++) {
			boolean found = false;
			final double queryPosition = queries.get(queryIndex);
			// Requires currentHiddenVariables to be set, since it starts null. Pairs run from
			// (0,1) onward, so a query is tested against each later event's half-open interval
			// [left, right).
			for (int hidIndex = 1; hidIndex < this.currentHiddenVariables.size(); hidIndex++) {
				final Event<SplitContext> e1 = this.currentHiddenVariables.get(hidIndex - 1);
				final Event<SplitContext> e2 = this.currentHiddenVariables.get(hidIndex);
				// Does it fit between e1 and e2?
				if (Event.left(e1,e2) <= queryPosition && queryPosition < Event.right(e1,e2)) {
					// E.g. events [0,2,A] and [2,5,B] with a query at 3.0: the pair matches
					// because 2 ≤ 3 < 5, and A's x is counted.
					final int curChar = Event.contents(e1,e2).getX(); 
					queryStats.incrementCount(queryIndex, curChar, 1.0);
					found = true;
					break;
				}
			}
			if (!found) {
				throw new RuntimeException("None matched queryIndex=" + queryIndex + ", pos="
						+ queryPosition + "\n" +
						"Series:\n" + Generator.toString(
								this.currentHiddenVariables, 
								new Indexer<Double>(), 
								GEPMain.observedIndexer
								));
			}
		}
	}
	public boolean isObserved(double d) {
		if (_isObserved(d)) return true;
		// A time that is neither observed nor a query does not belong to this series, so the
		// method throws instead of returning false.
		if (! _isQuery(d)) throw new RuntimeException();
		return false;
	}
	private boolean _isObserved(double d) {
		for (double time : observations.getTimes()) { 
			if (MathUtils.close(d,time)) return true;
		}
		return false;
	}
	private boolean _isQuery(double d) {
		for (double query : queries) { 
			if (MathUtils.close(d,query)) return true;
		}
		return false;
	}
	public int observationAt(double time) {
		for (int i = 0; i < observations.size(); i++) {
			if (MathUtils.close(time, observations.getTime(i))) {
				return observations.getValue(i);
			}
		}
		throw new RuntimeException();
	}
}
