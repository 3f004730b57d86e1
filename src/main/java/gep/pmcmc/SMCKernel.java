/*
 * Proposes a hidden event sequence one observation at a time for a particle filter, and scores
 * each extension by whether it agrees with the observed symbols. getInitial gives an empty state
 * that covers no observations. Each call to next extends the events up to the next observation's
 * time through Generator, and returns the new state with its covered count raised by one, paired
 * with a log weight. nIterationsLeft counts the observations not yet covered, so a run from the
 * initial state makes nObservations calls to next.
 */
package gep.pmcmc;

import fig.basic.Pair;

import gep.model.Predictives;
import gep.model.SplitContext;
import gep.model.SufficientStatistics;
import gep.model.SufficientStatisticsImpl;
import gep.timeseries.Event;
import gep.timeseries.Measurements;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import nuts.util.CollUtils;

import pty.smc.ParticleKernel;

public final class SMCKernel<S> implements ParticleKernel<PartialHiddenState<S>> {

	private final Predictives<S,S> predictiveDistributions;
	private final Measurements observations;
	private final S begSymbol;

	public SMCKernel(Predictives<S, S> predictiveDistributions, Measurements obs, S begSymbol) {
		this.predictiveDistributions = predictiveDistributions;
		this.observations = obs;
		this.begSymbol = begSymbol;
	}

	@Override
	public final PartialHiddenState<S> getInitial() {
		return new PartialHiddenState<S>(new SufficientStatisticsImpl<S,S>(), new ArrayList<Event<S>>(), 0);
	}

	@Override
	public final int nIterationsLeft(PartialHiddenState<S> partialState) {
		return nObservations() - partialState.nObservationAskedToCover();	
	}

	public double observationTimes(int i) {
		return observations.getTime(i);
	}
	public int observation(int i) {
		return observations.getValue(i);
	}
	public int nObservations() {
		return observations.size();
	}

	@Override
	public final Pair<PartialHiddenState<S>, Double> next(Random rand, PartialHiddenState<S> current) {
		// The covered count doubles as the index of the next observation, so it must stay below
		// nObservations().
		int obsIndexToCover = current.nObservationAskedToCover();
		double timeOfObservationToAdd = observationTimes(obsIndexToCover);
		final List<Event<S>> eventsList = CollUtils.list(current.eventsList());
		// Gap between the observation time and where the events end; e.g. events ending at 2.0 and
		// an observation at 3.5 give delta 1.5, while an observation at 1.0 gives -1.0 and takes
		// the branch below.
		final double delta = timeOfObservationToAdd - current.eventsLength();
		// The events already reach past the observation: nothing to generate.
		if (delta < 0) {
			final SufficientStatistics<S,S> newSS = 
					new SufficientStatisticsImpl<S,S>(current.suffStats());
			// A log weight of 0.0 leaves the particle's weight unchanged; the statistics get a new
			// object built from the current ones.
			return Pair.makePair(new PartialHiddenState<S>(newSS, eventsList, current.nObservationAskedToCover() + 1), 0.0);
		}
		final SufficientStatistics<S,S> newSS = 
				Generator.generate(
						current.suffStats(), 
						this.predictiveDistributions,
						rand, eventsList,
						delta, Integer.MAX_VALUE,
						begSymbol);
		// We should have atleast 2 events (initial one, and new one)
		double logW = 0.0;
		{
			if (eventsList.size() < 2) throw new RuntimeException();
			final Event<S> e1 = eventsList.get(eventsList.size() - 2); 
			final Event<S> e2 = eventsList.get(eventsList.size() - 1);
			// The symbol checked against observations is the content of the second-to-last event,
			// while the window of checked observations ends at the last event's right end; the
			// cast requires S to be a SplitContext at runtime.
			final S sc = Event.contents(e1,e2); // SplitContext, but S is hidden.
			final double right = Event.right(e1,e2);
			// Every not-yet-covered observation up to that right end must match the symbol; e.g.
			// with right = 4.0 and observations at 3.5 and 4.2, only the one at 3.5 is checked.
			for (int i = obsIndexToCover; i < nObservations(); i++) {
				if (observationTimes(i) > right) {
					if (i == obsIndexToCover) {
						// The observation being covered must lie inside the generated span, so
						// Generator must have reached its time.
						throw new RuntimeException();
					}
					break;
				} else {
					// This is a restriction!
					if (observation(i) != ((SplitContext)sc).getX()) {
						logW = Double.NEGATIVE_INFINITY;
						break; // A -inf will rule the world anyway.
					}
				}
			}
		}
		return Pair.makePair(
				new PartialHiddenState<S>(newSS, eventsList, current.nObservationAskedToCover() + 1), logW);
	}

	/**
	 * Builds nObs evenly spaced measurements starting at time 0, with symbols drawn uniformly from
	 * 0 to nSymb-1; e.g. delta 0.5 and nObs 3 give times 0.0, 0.5, 1.0.
	 */
	public static Measurements randomObservations(Random rand, int nSymb, double delta, int nObs) {
		List<Double> times = CollUtils.list();
		List<Integer> values = CollUtils.list();
		double cTime = 0.0;
		for (int i = 0; i < nObs; i++) {
			times.add(cTime);
			values.add(rand.nextInt(nSymb));
			cTime += delta;
		}
		return new Measurements(times, values);
	}	
}
