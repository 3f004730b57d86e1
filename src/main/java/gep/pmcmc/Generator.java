/*
 * Simulates event sequences forward from a Predictives model and tallies accepted and rejected
 * draws in static counters. generate repeatedly copies the running statistics and asks the
 * predictive for a next state (and, after the first event, an interval). On acceptance it appends
 * an Event placed right after the previous one and keeps the copy. generateHitting runs the same
 * loop from the begin symbol until a split context with getX equal to 3 appears or a draw or time
 * limit is hit, then writes the elapsed time and the starting and final states. A separate
 * generate overload draws hidden and observed integer sequences from a TargetModel.
 */
package gep.pmcmc;

import fig.basic.Pair;
import fig.prob.SampleUtils;

import gep.GEPMain;
import gep.comparisons.TargetModel;
import gep.model.Predictives;
import gep.model.SplitContext;
import gep.model.SufficientStatistics;
import gep.model.SufficientStatisticsImpl;
import gep.timeseries.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import nuts.math.RateMtxUtils;
import nuts.util.CollUtils;
import nuts.util.EasyFormat;
import nuts.util.Indexer;

import pepper.Encodings;

/**
 * Generate time-series data from a particular model.
 *
 */
public class Generator {
	/** Samples with an interval greater than this are rejected. */
	public static double MAX_INTERVAL = 100;

	/**
	 * Extends events in place; new events start at the last existing right endpoint. Stops once
	 * the summed intervals exceed delta or after maxN draws. Example with empty events and delta
	 * 3: the first draw has length 0, giving [0,0); intervals 1.5 and 2 then give [0,1.5) and
	 * [1.5,3.5), and 3.5 > 3 ends the loop.
	 */
	public static <S> SufficientStatistics<S,S> generate(
			SufficientStatistics<S, S> init,
			Predictives<S,S> pred,
			Random rand,
			List<Event<S>> events,
			double delta,
			int maxN, S begSymbol ) {
		SufficientStatistics<S, S> result = new SufficientStatisticsImpl<S,S>( init );
		double initRight =0;
		
		if( !events.isEmpty() )	{
			initRight = events.get( events.size()- 1)._right;
		} 
		double currentDelta = 0;
		for(int cur =0; currentDelta <= delta && cur < maxN; cur++ ) {
			// Each draw gets a fresh copy of result to pass to pred. Only an accepted draw's copy
			// replaces result, so a rejected draw leaves result as it was.
			SufficientStatistics<S, S> current = new SufficientStatisticsImpl<S,S>( result );
			Pair<S, Double> newSample = null;
			S prev = events.isEmpty() ? begSymbol : events.get( events.size() - 1 )._contents;
			// With no prior event there is no interval to draw, so only a state is sampled and
			// given length 0.
			if( events.isEmpty() ) {
				newSample = Pair.makePair( pred.sampleState(rand, prev, current), 0.0 );
			} else {
				newSample = pred.sample( rand, prev, current );
			}
			// A draw returning the begin symbol or an interval above MAX_INTERVAL is counted and
			// dropped; cur still advances, so rejections use up the maxN budget.
			if( newSample.getFirst().equals( SplitContext.BEG ) || newSample.getSecond() > MAX_INTERVAL) {
				reject++;
			}
			else {
				accept++;
				double curLeft = currentDelta + initRight;
				double curRight = curLeft + newSample.getSecond();
				currentDelta += newSample.getSecond();
				events.add( new Event<S>( curLeft, curRight, newSample.getFirst() ) );
				result = current;
			}
				
		}
		return result;
	}
	
	/**
	 * Shared by all calls and never reset in this class, so the tallies accumulate over every run.
	 */
	public static double reject = 0, accept = 0;
	
	public static SufficientStatistics<SplitContext,SplitContext> generate( 
			Predictives<SplitContext,SplitContext> pred, 
			Random rand, List<Event<SplitContext>> events, double delta, int maxN ) {
		// Starts from empty statistics and the split-context begin symbol.
		return generate( new SufficientStatisticsImpl(), pred, rand, events, delta, maxN, SplitContext.BEG );
	}
			
	public static void main(String[] args) {
		test();
	}

	public static void test() {
		Encodings.rnaEncodings().nonGapCharactersIndexer();
		new Indexer<Double>();
		double bmAlpha0 = 100, alphaL1 = 100, alphaL2=100, alphaL3 = 100, beta0 = 100, gamma0 = 100;
		Predictives<SplitContext, SplitContext> pred = Predictives.splitPredictives( new SufficientStatisticsImpl<SplitContext,SplitContext>(), bmAlpha0, alphaL1, alphaL2, alphaL3, 4, beta0, gamma0);
		
		List<Event<SplitContext>> eventsList = CollUtils.list();
		Random rand = new Random(1);
		generate( pred, rand, eventsList, 100, 100 );
	}
	
	/**
	 * 
	 * @param seqn sequence list
	 * @param alpha2 hidden states
	 * @param alpha observations (nucleotides)
	 */
	public static String toString( List<Event<SplitContext>> seqn,
			Indexer<Double> alpha2, Indexer<String> alpha ) {
		StringBuilder result = new StringBuilder();
		// Writes one line per adjacent pair of events, so n events give n-1 lines, each with the
		// pair's contents and interval bounds.
		for( int i = 1; i < seqn.size(); i++ ) {
			Event<SplitContext> e1 = seqn.get(i-1);
			Event<SplitContext> e2 = seqn.get(i);
			result.append( Event.contents(e1, e2).toString(alpha2, alpha ) + "@[" + EasyFormat.fmt2(Event.left(e1, e2)) + "," + EasyFormat.fmt2(Event.right(e1, e2)) + ")\n" );
		}
		return result.toString();
	}

	
	/**
	 * generate sample from q-matrix
	 */
	public static Pair<List<Integer>,List<Integer>> generate( Random rand, TargetModel model, int maxL, double delta ) {
		List<Integer> obss = CollUtils.list();
		List<Integer> hids = CollUtils.list();
		// Row trans[h] serves as the distribution of the next hidden state given h; the first
		// hidden state comes from the rate matrix's stationary distribution.
		double[][] trans = RateMtxUtils.marginalTransitionMtx(model.transitionRates, delta );
	
		int hidden = SampleUtils.sampleMultinomial( rand, RateMtxUtils.getStationaryDistribution(model.transitionRates) );
		for( int i = 0; i < maxL; i++ ) {
			// Emits from the current hidden state's row of emiPrs, records both values, then moves
			// the hidden state; both lists end with maxL entries.
			int obs = SampleUtils.sampleMultinomial( rand, model.emiPrs[hidden] );
			obss.add( obs );
			hids.add( hidden );
			hidden = SampleUtils.sampleMultinomial(rand, trans[hidden] );
		}
		return Pair.makePair(hids, obss);
	}
	
	
	/**For first-hitting time simulations**/
	
	public static <S> SufficientStatistics<S,S> generateHitting(
			SufficientStatistics<S, S> init,
			Predictives<S,S> pred,
			Random rand,
			double maxT,
			int maxN, S begSymbol ) {
		
		// The first block draws a starting state from begSymbol with length 0 and records its getX
		// as begSt. The casts below require the sampled states to be SplitContext values.
		List<Event<S>> events = new ArrayList<Event<S>>(3);
		events.clear();
		
		SufficientStatistics<S, S> result = new SufficientStatisticsImpl<S,S>( init );
		double initRight =0;
		
		double currentDelta = 0;
		
		int cur =0, begSt = 0;
		S sc = null;
	{
			SufficientStatistics<S, S> current = new SufficientStatisticsImpl<S,S>( result );
			Pair<S, Double> newSample = null;
			S prev = begSymbol;
			
			newSample = Pair.makePair( pred.sampleState(rand, prev, current), 0.0 );
	
			if( newSample.equals( SplitContext.BEG ) || newSample.getSecond() > MAX_INTERVAL) {
				reject++;
			}
			else {
				accept++;
				double curLeft = currentDelta + initRight;
				double curRight = curLeft + newSample.getSecond();
				currentDelta += newSample.getSecond();
				events.add( new Event<S>( curLeft, curRight, newSample.getFirst() ) );
				Event<S> e1 = events.get( events.size()- 1);
				sc = Event.tempcontents(e1);
				begSt = ((SplitContext) sc).getX();
				result = current;
			}
	}
		// Continues until an accepted state has getX 3, maxN passes have run, or the elapsed time
		// reaches maxT; cur++ is evaluated only while getX is not 3.
		while( ((SplitContext) sc).getX()!=3 && cur++ < maxN && currentDelta < maxT) {
			SufficientStatistics<S, S> current = new SufficientStatisticsImpl<S,S>( result );
			Pair<S, Double> newSample = null;
			S prev = events.isEmpty() ? begSymbol : events.get( events.size() - 1 )._contents;
			if( events.isEmpty() ) {
				newSample = Pair.makePair( pred.sampleState(rand, prev, current), 0.0 );
			} else {
				newSample = pred.sample( rand, prev, current );
			}
			
			if( newSample.getFirst().equals( SplitContext.BEG ) || newSample.getSecond() > MAX_INTERVAL) {
				reject++;
			}
			else {
				accept++;
				double curLeft = currentDelta + initRight;
				double curRight = curLeft + newSample.getSecond();
				currentDelta += newSample.getSecond();
				events.add( new Event<S>( curLeft, curRight, newSample.getFirst() ) );
				Event<S> e1 = events.get( events.size()- 1);
				sc = Event.tempcontents(e1);
				result = current;
			}	
		}
			// Reports elapsed simulated time and the starting and final getX, whether or not state
			// 3 was reached.
			GEPMain.outputManager.printWrite("hittingTime", "Time", 
					currentDelta,
					"BegState", begSt, "FinalState", ((SplitContext) sc).getX()); 
		return result;
	}
	
	public static SufficientStatistics<SplitContext,SplitContext> generateHitting( 
			Predictives<SplitContext,SplitContext> pred, 
			Random rand, List<Event<SplitContext>> events, double delta, int maxN ) {
		// Passes delta as the time limit maxT and starts from empty statistics and the begin
		// symbol.
		return generateHitting( new SufficientStatisticsImpl(), pred, rand, delta, maxN, SplitContext.BEG );
	}
}
