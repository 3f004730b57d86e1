/*
 * Holds one particle's partial hidden path: its statistics, its events and how many observations
 * it was asked to cover. The fields are final, the events list is exposed read-only, and
 * eventsLength gives the last event's right end or 0 when there are none.
 */
package gep.pmcmc;

import gep.model.SufficientStatistics;
import gep.timeseries.Event;

import java.util.Collections;
import java.util.List;

public class PartialHiddenState<S> {
	private final SufficientStatistics<S,S> currentStats;
	private final List<Event<S>> events;
	private final int nObservationAskedToCover;
	public PartialHiddenState( SufficientStatistics<S,S> currentStats,
			final List<Event<S>> eventsCopy,
			final int nObservationAskedToCover) {
		this.currentStats = currentStats;
		this.events = eventsCopy;
		this.nObservationAskedToCover = nObservationAskedToCover;
	}
	public List<Event<S>> eventsList() { return Collections.unmodifiableList( events ); }
	public int nObservationAskedToCover() { return nObservationAskedToCover; }
	/** last right endpoint or 0 if none */
	public double eventsLength() {
		if(events.isEmpty())
			return 0;
		return events.get(events.size()-1).right();
	}
	public SufficientStatistics<S,S> suffStats() { return currentStats; }
}
