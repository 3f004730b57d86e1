/*
 * Stores a table of weights, one row per site and one column per state, as row-normalized values
 * plus a single log scale. It can also hold a pending matrix that is summed against the rows
 * later. multiply combines factors site by site: each pending matrix is applied, the per-state
 * products are normalized by processSite, and the dropped row sums are collected in log space. The
 * accessors apply any pending matrix first, by multiplying the factor with an empty list and
 * copying the result into this object's fields.
 */
package galvavia.factor.multisites;

import galvavia.factor.UnaryFactor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nuts.math.MeasureZeroException;
import nuts.tui.Table;

public final class MSUnaryScaledFactor implements MSUnaryFactor{

	/**
	 * Rows are sites and columns are states; while a convolution is pending, the columns are the
	 * source states of that matrix.
	 */
	private double[][] _values;
	/**
	 * The full weights equal _values scaled by exp(_logNormalization), because the row sums
	 * removed by normalization are multiplied into this one number.
	 */
	private double _logNormalization;
	
	
	/**
	 * Any pending matrix is applied first, so a factor never holds two. The matrix is indexed
	 * [destState][srcState], and its column count must equal the current state count: a 3-state
	 * factor with a 5x3 matrix gives a 5-state factor that shares this _values array.
	 */
	public MSUnaryScaledFactor delayedMarginalization(final double[][] binaryFactor){
		ensureConvolutionsProcessed();
		if(binaryFactor[0].length!=_values[0].length)
			throw new RuntimeException();
		return new MSUnaryScaledFactor(_values, _logNormalization, binaryFactor);
	}	

	public static MSUnaryScaledFactor buildFactor(final double[][] siteToState){
		return new MSUnaryScaledFactor(siteToState);
	}	
	
	/**
	 * Raw input: log scale 0, and not marked normalized, so logNorm and normalizedValues will
	 * process it on first use.
	 */
	private MSUnaryScaledFactor(final double[][] siteToState){
		isNormalized = false;
		_logNormalization = 0;
		_delayedConvolution=null;
		_values= siteToState;
	}
	
	private MSUnaryScaledFactor(final double[][] normalizedValues, final double logNormalization, final double[][] delayedConvolution){
		_values = normalizedValues;
		_logNormalization = logNormalization;
		_delayedConvolution = delayedConvolution;
		isNormalized = true;
	}
	
	private MSUnaryScaledFactor(final double[][] normalizedValues,
			final double logNormalization){
		this(normalizedValues, logNormalization,null);
	}	

	@Override
	public int nSites() {
		return _values.length;
	}
	
	private boolean hasDelayedConvolutions(){
		return _delayedConvolution!=null;
	}
	
	/**
	 * Every factor in otherFactors must be an MSUnaryScaledFactor, or the casts throw. All factors
	 * must have the same number of sites and the same final state count as this one, since both
	 * are taken from this factor.
	 */
	@Override
	public UnaryFactor multiply(final List<UnaryFactor> otherFactors) {		
		final int nSites = nSites();
		final int nDestStates = nStates();
		final int nFactors = otherFactors.size()+1;
		List<UnaryFactor> delayeds = new ArrayList<UnaryFactor>();
		List<UnaryFactor> notDelayeds = new ArrayList<UnaryFactor>();
		
		if (_delayedConvolution!=null){
			delayeds.add(this);
		}else{
			notDelayeds.add(this);
		}
		
		for (UnaryFactor f:otherFactors){
			if (((MSUnaryScaledFactor)f).hasDelayedConvolutions()){
				delayeds.add(f);
			}else{
				notDelayeds.add(f);
			}
		}
		int[] nSrcStates = new int[delayeds.size()];
		final int nDelayedConvolutions = delayeds.size();

		
		double[][][] normalizedValues = new double[nFactors][][];
		double[][][] delayedConvolutions = new double[nDelayedConvolutions][][];		

		double previousLogNorms = 0.;
		
		// Factors with a pending matrix are put first, because processSite treats any index below
		// nDelayedConvolutions as one that needs a matrix-vector sum.
		for(int fIndex=0, transformedIndex;fIndex<nFactors;fIndex++){			
			if (fIndex<nDelayedConvolutions){
				final MSUnaryScaledFactor f = (MSUnaryScaledFactor)((MSUnaryScaledFactor)delayeds.get(fIndex));
				normalizedValues[fIndex]= f._values;
				delayedConvolutions[fIndex]=f._delayedConvolution;
				nSrcStates[fIndex] = f._delayedConvolution[0].length;				

				// The matrix's row count is the destination state count, so it must match this
				// factor's nStates.
				if (f._delayedConvolution.length!=nStates()){
					throw new RuntimeException(""+f._delayedConvolution.length+" vs "+nStates());
				}					
				// Each input's own log scale is carried into the product, because only its
				// normalized rows are multiplied.
				previousLogNorms += f._logNormalization;
			}else{
				transformedIndex=fIndex-nDelayedConvolutions;
				final MSUnaryScaledFactor f = (MSUnaryScaledFactor)((MSUnaryScaledFactor)notDelayeds.get(transformedIndex));
				normalizedValues[fIndex]= f._values;
				previousLogNorms += f._logNormalization;
			}
		}		
		final double[][] result = new double[nSites][nDestStates];		

		
		double tempNorm,currentNorm;
		double[] currentResult;				
		double logNorm = 0;
		tempNorm = 1.;
		
		for(int site = 0;site<nSites;site++){
			currentResult = result[site];

			// first loop: result has not been instantiated yet and we must produce
			// the normalization constant;
			// 2nd loop: we divide everything by the normalization constant
			currentNorm = processSite(nSrcStates, nDestStates, nFactors, nDelayedConvolutions,
					normalizedValues, delayedConvolutions, site, currentResult, true, Double.NaN);
			processSite(nSrcStates, nDestStates, nFactors, nDelayedConvolutions,
					normalizedValues, delayedConvolutions,
					site, currentResult, false, currentNorm);
			
			// Row sums are multiplied together in linear space and moved into logNorm only when
			// needed. For example, two sites with sums 2 and 3 give tempNorm 6 at the last site,
			// which adds log 6.
			tempNorm *= currentNorm;

			if(isUnderOverFlow(tempNorm, site, nSites)){
				logNorm+= Math.log(tempNorm);
				tempNorm = 1.;
			}
		}
		final double newLogNorm = logNorm+previousLogNorms;
		return new MSUnaryScaledFactor(result, newLogNorm);
	}

	
	private final boolean isUnderOverFlow(final double tempNorm,final int site,final int nSites){
		final double abs = Math.abs(tempNorm);
		// The last site always forces a flush, so no part of tempNorm is lost when the loop ends.
		return abs<1e-100 || abs>1e100 || site==nSites-1;
	}

	
	/**
	 * For one site, the value of each destination state is the product over factors, and a pending
	 * factor contributes its matrix row dotted with its site row. The first pass returns the sum
	 * of these products; the second writes each product divided by the given norm.
	 */
	private final double processSite(final int[] nSrcStates, final int nDestStates,
			final int nFactors, final int nDelayedConvolutions,
			final double[][][] normalizedValues,
			final double[][][] delayedConvolutions,
			final int site, final double[] result,
			final boolean onlyComputeNorm,final double norm){

		double currentNorm=onlyComputeNorm?0.0:Double.NaN;
		
		int factor, destState, srcState;
		double prod;
		double currentFactorValue;
				
		for(destState=0;destState<nDestStates;destState++){
			prod = 1.0;
			
			for(factor=0;factor<nFactors;factor++){
				currentFactorValue = 0;
				if(factor<nDelayedConvolutions){
					for(srcState=0;srcState<nSrcStates[factor];srcState++){
						currentFactorValue += 
							delayedConvolutions[factor][destState][srcState]
							*normalizedValues[factor][site][srcState];
					}
				}
				else{
					currentFactorValue = normalizedValues[factor][site][destState];
				}
				prod*=currentFactorValue;
			}
			if(onlyComputeNorm)
				currentNorm+=prod;
			else
				result[destState] = prod/norm;
		}
		// Written as a negated comparison so that a NaN sum is rejected along with zero and
		// negative sums.
		if(onlyComputeNorm && (!(currentNorm>0.)))
			throw new MeasureZeroException("The normalization of the factor graph is not positive.  Encountered intermediate normalization value of "+currentNorm);
		return currentNorm;
	}

		

	@Override
	public double logNorm() {
		ensureNormalized();
		return _logNormalization;
	}

	@Override
	public double[][] normalizedValues() {
		ensureNormalized();
		return _values;
	}
	
	/**
	 * With a pending matrix, the visible states are the matrix's rows, not the stored columns.
	 */
	@Override
	public int nStates(){
		if(!hasDelayedConvolutions())
			return _values[0].length;
		else
			return _delayedConvolution.length;
	}
	
	private void ensureConvolutionsProcessed(){
		if(hasDelayedConvolutions())
			_processConvolutionsAndNormalize();
	}
	
	/**
	 * Multiplying by an empty list runs the full product on this factor alone, which applies the
	 * matrix and normalizes each row; this object's fields are then overwritten.
	 */
	private void _processConvolutionsAndNormalize(){
		final MSUnaryScaledFactor processed = (MSUnaryScaledFactor)multiply(Collections.emptyList());
		_values=processed._values;
		_logNormalization=processed._logNormalization;
		_delayedConvolution=null;		
	}
	
	private void ensureNormalized(){
		// Factors made by buildFactor stay unnormalized by their flag, so they are reprocessed on
		// each call.
		if (!isNormalized || hasDelayedConvolutions()){
			_processConvolutionsAndNormalize();
		}
	}
	
	final private boolean isNormalized;
	private double[][] _delayedConvolution;
	
	@Override
	public double[][] values(){
		ensureConvolutionsProcessed();
		// The stored array is returned only when the log scale is zero, since no rescaled copy is
		// built.
		if (_logNormalization!=0)
			throw new RuntimeException("TODO: would have to create an array and rescale");
		return _values;
	}
	
	@Override
	public String toString(){
		ensureConvolutionsProcessed();
		return "logNormalization="+_logNormalization+";values:\n"+Table.toString(_values);
	}
}
