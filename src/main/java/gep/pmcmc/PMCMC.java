/*
 * Runs particle marginal Metropolis-Hastings over the hidden event sequences of several series
 * that share one set of predictive distributions. For each series its statistics are removed from
 * the shared totals and a particle filter is run against the rest. One particle is drawn and
 * accepted with probability min(1, exp(new minus previous log-likelihood estimate)), and the
 * series' statistics are then added back. loadData must run before init, and the static pf must be
 * set before any sampling. reconstruct returns the argmax of a query posterior kept up to date by
 * iterate.
 */
package gep.pmcmc;

import fig.basic.LogInfo;
import fig.basic.Option;

import gep.GEPMain;
import gep.comparisons.IncrementalReconstructionMethod;
import gep.model.Predictives;
import gep.model.SplitContext;
import gep.model.SplitHyperParams;
import gep.model.SufficientStatisticsImpl;
import gep.timeseries.Series;

import java.util.Collections;
import java.util.List;
import java.util.Random;

import nuts.math.MeasureZeroException;
import nuts.util.CollUtils;
import nuts.util.Counter;
import nuts.util.CounterMap;
import nuts.util.MathUtils;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;

import pty.smc.ParticleFilter;

/*
 * For use with the bootstrap filter which can be implemented using
 * the ParticleFilter object.
 *
 */
public class PMCMC implements IncrementalReconstructionMethod {
	@Option public double initBaseMeasureAlpha0 = 1;
	@Option public double initAlphaL1 = 1;
	@Option public double initAlphaL2=1;
	@Option public double initAlphaL3 = 1;
	@Option public double initBeta0 = 1;
	@Option public double initGamma0 =1;

	@Option public boolean generateHittingTimes = false;
	@Option public boolean sampleGamma = false;
	@Option public boolean useIncrementalInit = true;
	@Option public int nInitRetries = 10;
	
	/**
	 * Static and shared by every instance; initSequence temporarily multiplies its particle count
	 * N and restores it.
	 */
	public static ParticleFilter<PartialHiddenState<SplitContext>> pf = null;
	
	/** loaded data */
	private List<Series> series;
	/** predictive distributions and their sufficient statistics */
	private Predictives<SplitContext,SplitContext> predictiveDistributions;
	/**
	 * Replaced by fresh objects at the start of each iterate and null before the first call, in
	 * which case sampleSequence records nothing.
	 */
	public SummaryStatistics acceptanceRate = null;
	public SummaryStatistics totalPropFailure = null;
	
	
	@Override
	public int reconstruct(int sIdx, int qIdx) {
		CounterMap<Integer, Integer> post = series.get(sIdx).getQueryPosteriors();
		Counter<Integer> curPost = post.getCounter(qIdx);
		// The query's posterior must sum to 1; the most probable value is returned.
		MathUtils.checkClose(curPost.totalCount(), 1 );
		return curPost.argMax();
	}

	@Override
	public void init(Random samplingRand) {
		initSequence(samplingRand,nInitRetries,useIncrementalInit);
	}

	@Override
	public void iterate(Random samplingRand, int iterIndex) {
		resetAcceptRateStats();
		List<Integer> indices = CollUtils.ints(nSeries());
		Collections.shuffle( indices, samplingRand );
		for(int sIdx : indices ) {
			sampleSequence(samplingRand,sIdx);
				if( generateHittingTimes )
					Generator.generateHitting(new SufficientStatisticsImpl<SplitContext,SplitContext>(), predictiveDistributions, samplingRand, 5000, 10000, SplitContext.BEG);
			// Gammas are resampled after every series, but not in iteration 0.
			if( iterIndex > 0 && sampleGamma )
				sampleGammas( samplingRand );
		}
		LogInfo.logsForce( "gammas:" + getGammas() );

		GEPMain.outputManager.printWrite("totalFailRate", "Iter", iterIndex, "FailRate", totalPropFailure.getMean() );
		GEPMain.outputManager.printWrite("acceptRate", "Iter", iterIndex, "AcceptRate", acceptanceRate.getMean() );
		GEPMain.outputManager.printWrite("nHiddenStates","Iter", iterIndex, "NumHiddenStates", nHiddenStates() );
		updateAllQueryStats();
	}

	@Override
	public void loadData(List<Series> series, int nChars) {
		predictiveDistributions = Predictives.splitPredictives(
				new SufficientStatisticsImpl<SplitContext,SplitContext>(),
				initBaseMeasureAlpha0,
				initAlphaL1,
				initAlphaL2,
				initAlphaL3,
				nChars,
				initBeta0,
				initGamma0
				);
		this.series = series;
	}

	public int nHiddenStates() {
		return SufficientStatisticsImpl.nHiddenStates( predictiveDistributions.readOnlySuffStats );
	}
	public void updateAllQueryStats() {
		for(Series s : series ) {
			s.updateQueryStats();
		}
	}
	
	public int nSeries() { return series.size(); }
	
	/**
	 * Retry k multiplies N by 2^k, so with nInitRetries 10 the last attempt uses 1024 times the
	 * particles; the finally block restores N even if sampling throws. A series still rejected
	 * after all retries aborts initialization.
	 */
	public void initSequence(Random rand, int nInitRetries, boolean useIncrementalInit ) {
		for( int seqnIndex = 0; seqnIndex < series.size(); seqnIndex++ ) {
			boolean accepted =false;
			for( int retry = 0; retry < nInitRetries +1 && !accepted; retry++ ) {
				int multiple = (int)Math.pow(2, retry);
				pf.N = pf.N * multiple;
				try { accepted = sampleSequence( rand, seqnIndex, useIncrementalInit ); } finally {
					pf.N = pf.N / multiple;
				}
			}
			if( !accepted)
				throw new RuntimeException("Failed to initialize sequence" );
		}
		// Without incremental init, no series' statistics were added during sampling, so all are
		// added here once.
		if(!useIncrementalInit) {
			for(int i = 0; i< series.size();i++) {
				SufficientStatisticsImpl.plusEqual(predictiveDistributions.readOnlySuffStats, series.get(i).suffStats);
			}
		}
	}
	public boolean sampleSequence(Random rand, int seqnIndex) {
		return sampleSequence( rand, seqnIndex, true );
	}
	public boolean sampleSequence(Random rand, int seqnIndex, boolean commitSuffStats) {
		boolean accept = false;
		Series current = series.get(seqnIndex);
		// Removes this series' own contribution so the filter conditions only on the other series;
		// the finally block adds back whatever statistics the series holds afterwards.
		if( commitSuffStats )
			SufficientStatisticsImpl.minusEqualCheckNonNeg(predictiveDistributions.readOnlySuffStats, current.suffStats);
		SMCKernel<SplitContext> kernel =
			new SMCKernel<SplitContext>( predictiveDistributions, current.observations, SplitContext.BEG );
		ParticleFilter.StoreProcessor<PartialHiddenState<SplitContext>> processor = new ParticleFilter.StoreProcessor<PartialHiddenState<SplitContext>>();
		
		double ratio = 0;
		try {
			pf.sample( kernel, processor );
			
			PartialHiddenState<SplitContext> sampled   = processor.sample( rand );
			double newLogLL = pf.estimateNormalizer();
			
			 // Example: a new estimate of -100 against a previous -101 gives min(1, e^1) = 1 and
			 // is accepted; the reverse gives e^-1, about 0.37.
			 ratio = Math.min(1, Math.exp( newLogLL - current.previousLogLL ) );
			accept = rand.nextDouble() < ratio;
			if( accept ){
				current.suffStats = sampled.suffStats();
				current.previousLogLL = newLogLL;
				current.currentHiddenVariables = sampled.eventsList();
				current.initialized = true;
			}
			if(totalPropFailure != null) {
				totalPropFailure.addValue(0);
			}
		} catch( MeasureZeroException mze ) {
			if(totalPropFailure != null) {
				totalPropFailure.addValue(1);
			}
			return accept;
		} finally {
			if( acceptanceRate != null)
			{
				acceptanceRate.addValue(ratio);
			}
			if( commitSuffStats)
				SufficientStatisticsImpl.plusEqual(predictiveDistributions.readOnlySuffStats, current.suffStats);
			
		}
		return accept;
	}
	
	public void sampleGammas(Random rand) {
		((SplitHyperParams)predictiveDistributions.hyperParams).sample(predictiveDistributions, rand );
	}
	public List<Double> getGammas() {
		return ((SplitHyperParams) predictiveDistributions.hyperParams).getGammas();
	}
	public void resetAcceptRateStats() {
		totalPropFailure = new SummaryStatistics();
		acceptanceRate = new SummaryStatistics(); 
	}
}
