/*
 * Holds three mutable counters (base-measure counts, per-context state-transition counts and
 * per-context waiting-time totals) and hands them out by reference, so callers update them in
 * place. The copy constructor and plusEqual add every entry of another statistics object.
 * minusEqualCheckNonNeg subtracts one, snapping near-zero results to 0 and throwing on a negative
 * result, so adding and later removing the same contribution restores the counts. nHiddenStates
 * counts distinct getU values among level-0 split contexts that carry positive transition counts.
 */
package gep.model;

import java.util.Random;
import java.util.Set;

import nuts.util.CollUtils;
import nuts.util.Counter;
import nuts.util.CounterMap;
import nuts.util.MathUtils;

/**
 * Updates to the sufficient statistics are done in-place on the counters here.
 * 
 */
public class SufficientStatisticsImpl<C, S> implements SufficientStatistics<C, S> {
	/**
	 * Raw type because its keys are not tied to C or S, matching the raw type in the interface.
	 */
	private Counter bmStats = new Counter();
	private CounterMap<C, S> stateTransStats = new CounterMap<C, S>();
	private Counter<C> waitingTimeStats = new Counter<C>();

	@Override
	public Counter getBaseMeasureStats() {
		// Returns the field itself, so increments made by a caller change this object's totals.
		return bmStats;
	}


	@Override
	public CounterMap<C, S> getStateTransitionStats() {
		return stateTransStats;
	}


	@Override
	public Counter<C> getWaitingTimeStats() {
		return waitingTimeStats;
	}

	public SufficientStatisticsImpl() {
		
	}
	
	/**
	 * Starts from its own empty counters and adds each entry of model, so the totals match model's
	 * at construction time.
	 */
	public SufficientStatisticsImpl(SufficientStatistics<C,S> model) {
		bmStats.incrementAll(model.getBaseMeasureStats());
		waitingTimeStats.incrementAll( model.getWaitingTimeStats() );
		stateTransStats.incrementAll( model.getStateTransitionStats() );
	}
	
	@Override
	public String toString() {
		return "StateTrans:" + stateTransStats.toString() + 
			"\nWaitTimes:" + waitingTimeStats.toString() + 
			"\nBM:" + bmStats.toString();
	}
	
	/**
	 * Compute the number of hidden states in this model. 
	 * 
	 * Designed for split model here
	 */
	public static int nHiddenStates( SufficientStatistics<SplitContext,SplitContext> ss ) {
		return nHiddenStates( ss.getStateTransitionStats() );
	}
	
	/**
	 * A source context adds its getU when it is level 0 and its row total is positive; a target
	 * adds its getU when it is level 0 and its count from that source is positive. The set merges
	 * duplicates, so A(level 0, u=0.5) to B(level 0, u=0.5) with count 2 gives 1.
	 */
	public static int nHiddenStates( CounterMap<SplitContext,SplitContext> stateTransStats ) {
		Set<Double> set = CollUtils.set();
		for(SplitContext sc1 : stateTransStats.keySet() ) {
			Counter<SplitContext> c = stateTransStats.getCounter(sc1);
			if( sc1.level() == 0 && c.totalCount() > 0 )
				set.add( sc1.getU() );
			for( SplitContext sc2 : c.keySet() ) {
				if( stateTransStats.getCount(sc1, sc2) > 0 && sc2.level() == 0 )
					set.add( sc2.getU() );
			}
		}
		return set.size();
	}
	
	/**
	 * Add src to dest. This operation is not atomic, so in
	 * multi-threaded code make sure to synchronize!!!
	 */
	public static <C,S> void plusEqual( SufficientStatistics<C,S> dest, SufficientStatistics<C,S> src ) {
		dest.getBaseMeasureStats().incrementAll( src.getBaseMeasureStats() );
		dest.getWaitingTimeStats().incrementAll( src.getWaitingTimeStats() );
		dest.getStateTransitionStats().incrementAll( src.getStateTransitionStats() );
	}
	
	/**
	 * Subtract src from dest. This operation is not atomic, so in
	 * multi-threaded code make sure to synchronize!!!
	 */
	public static <C,S> void minusEqualCheckNonNeg( SufficientStatistics<C,S> dest, SufficientStatistics<C,S> src ) {		
		CounterMap<C,S> destcm = dest.getStateTransitionStats();
		CounterMap<C,S> srccm = src.getStateTransitionStats();
		for( C key1 : srccm.keySet() ) {
			for( S key2 : srccm.getCounter( key1 ).keySet() ) {
				// Near-zero differences from rounding become exactly 0, so that removing 0.3 after
				// adding 0.1 and 0.2 does not trip the negativity check.
				double value = destcm.getCount(key1,key2) - srccm.getCount(key1, key2);
				if( MathUtils.close(0, value) )
					value = 0;
				// A negative result means src held more than dest for this key; the exception
				// leaves keys handled earlier already subtracted.
				if( value < 0 )
					throw new RuntimeException();
				destcm.setCount(key1, key2, value );
			}
		}

		@SuppressWarnings("unchecked")
		Counter destc=dest.getBaseMeasureStats();
		@SuppressWarnings("unchecked")
		Counter srcc=src.getBaseMeasureStats();
		// Same subtract, snap and check steps, applied to each key of the base-measure counter.
		for( Object key : srcc.keySet() ) {
			double value = destc.getCount(key)-srcc.getCount(key);
			if( MathUtils.close(0, value) )
				value = 0;
			if( value < 0 )
				throw new RuntimeException();
			destc.setCount(key, value );
		}

		@SuppressWarnings("unchecked")
		Counter destc1=dest.getWaitingTimeStats();
		@SuppressWarnings("unchecked")
		Counter srcc1=src.getWaitingTimeStats();
		// Same steps for the waiting-time counter; keys present only in dest are left untouched.
		for( Object key : srcc1.keySet() ) {
			double value = destc1.getCount(key)-srcc1.getCount(key);
			if( MathUtils.close(0, value) )
				value = 0;
			if( value < 0 )
				throw new RuntimeException();
			destc1.setCount(key, value );
		}
	}

	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void main(String[] args) {
		Random rand = new Random(1);
		SufficientStatistics<Integer, Integer> ss2 = new SufficientStatisticsImpl<Integer,Integer>();
		for(int i = 0; i < 10; i++ ) {
			ss2.getBaseMeasureStats().incrementCount( rand.nextInt(), rand.nextDouble() );
		}
		for(int i = 0; i < 10; i ++ ) {
			ss2.getWaitingTimeStats().incrementCount( rand.nextInt(), rand.nextDouble() );
		}
		for(int i =0; i < 10; i++ )
			for(int i2 = 0; i2 < 10; i2++)
				ss2.getStateTransitionStats().incrementCount(i, i2, rand.nextDouble() );

		SufficientStatistics<Integer, Integer> ss = new SufficientStatisticsImpl<Integer,Integer>();
		for(int i = 0; i < 10; i++ ) {
			ss.getBaseMeasureStats().incrementCount( rand.nextInt(), rand.nextDouble() );
		}
		for(int i = 0; i < 10; i ++ ) {
			ss.getWaitingTimeStats().incrementCount( rand.nextInt(), rand.nextDouble() );
		}
		for(int i =0; i < 10; i++ )
			for(int i2 = 0; i2 < 10; i2++)
				ss.getStateTransitionStats().incrementCount(i, i2, rand.nextDouble() );


		System.out.println( ss2 );
		// Adds ss and then subtracts it again, so the third print should match the first up to
		// rounding.
		plusEqual(ss2, ss);
		System.out.println( ss2 );
		minusEqualCheckNonNeg(ss2, ss);
		System.out.println( ss2 );
	}

}
