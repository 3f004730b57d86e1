package gep.model;

import nuts.util.Counter;
import nuts.util.CounterMap;

/**
 * Generic interface of the sufficient statistics that are needed to do
 * Bayesian inference on sequences.
 *
 */
public interface SufficientStatistics<C,S> {	
    CounterMap<C,S> getStateTransitionStats();
    
    Counter<C> getWaitingTimeStats();

    @SuppressWarnings("rawtypes")
    Counter getBaseMeasureStats();
}
