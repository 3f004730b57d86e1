/*
 * Prior over diagonal normal locations in which each dimension's mean is drawn from its own normal
 * and the variance is fixed at a spike value. posterior() applies the conjugate known-variance
 * update dimension by dimension and returns a new distribution with the same spike, and
 * samplePosterior() chains posterior() and sample().
 */
package slice.likelihood;

import fig.prob.Gaussian;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import nuts.util.MathUtils;

import slice.stickrep.LocationDistribution;

/**
 * Represent a product of NormalLocation models part:
 * - prior mean/var part (mean is drawn according to a given normal, variance is fixed)
 * - posterior estimation (given some data)
 */
public class NormalMeanFixedVarLocationDist implements LocationDistribution<NormalLocation, List<Double>>
{
	private List<Double> meanOfTheNormalMeanDist = new ArrayList<Double>();
	private List<Double> varOfTheNormalMeanDist = new ArrayList<Double>();
	private List<Double> spikeOfTheDiracDeltaVarDist = new ArrayList<Double>();
	
	public NormalMeanFixedVarLocationDist(List<Double> meanOfTheNormalMeanDist, List<Double> varOfTheNormalMeanDist, List<Double> spikeOfTheDiracDeltaVarDist)
	{
		// The inputs are copied, so the caller may reuse its lists.
		this.meanOfTheNormalMeanDist.addAll(meanOfTheNormalMeanDist);
		this.varOfTheNormalMeanDist.addAll(varOfTheNormalMeanDist);
		this.spikeOfTheDiracDeltaVarDist.addAll(spikeOfTheDiracDeltaVarDist);
		assert invar();
	}
		
	public int dim()
	{
		return this.meanOfTheNormalMeanDist.size();
	}

	@Override
	public NormalLocation sample(Random rand)
	{
		List<Double> sampledMean = new ArrayList<Double>();
		
		for(int d = 0; d < dim(); d++)
		{
			double sampled = Gaussian.sample(rand, this.meanOfTheNormalMeanDist.get(d), this.varOfTheNormalMeanDist.get(d));
			sampledMean.add(sampled);
		}
		
		// Every sampled location shares this distribution's spike list as its variance.
		return new NormalLocation(sampledMean, this.spikeOfTheDiracDeltaVarDist);
	}

	@Override
	public LocationDistribution<NormalLocation, List<Double>> posterior(List<List<Double>> data)
	{
		// Null or empty data leaves the prior unchanged and returns this same object.
		if(data == null || data.size() == 0)
			return this;
		
		// Only the first datum's dimension is checked.
		assert data.iterator().next().size() == dim();
		
		double n = (double)data.size();
		
		double[] sums = MathUtils.addVectors(data);
		
		List<Double> postMeanOfTheNormalMeanDist = new ArrayList<Double>();
		List<Double> postVarOfTheNormalMeanDist = new ArrayList<Double>();
		
		for(int i = 0; i < dim(); i++)
		{
			double prM = this.meanOfTheNormalMeanDist.get(i);
			double prV = this.varOfTheNormalMeanDist.get(i);
			double mx = sums[i] / n;
			double sd = this.spikeOfTheDiracDeltaVarDist.get(i);
			
			// Precision-weighted mix of prior mean and sample mean: with prM=0, prV=1, sd=1, n=1,
			// mx=2, denum is 2, poM is 1 and poV is 0.5, and poV shrinks toward zero as n grows.
			double denum = prV + sd/n;
			double poM = (prV*mx + sd/n*prM)/(denum);
			double poV = prV*(sd/n)/denum;
			
			postMeanOfTheNormalMeanDist.add(poM);
			postVarOfTheNormalMeanDist.add(poV);
		}
		
		LocationDistribution<NormalLocation, List<Double>> result =
				new NormalMeanFixedVarLocationDist(postMeanOfTheNormalMeanDist,
						postVarOfTheNormalMeanDist, this.spikeOfTheDiracDeltaVarDist);
		
		return result;
	}
	
	public boolean invar()
	{
		// Checks run only when assertions are enabled; the method returns true so it can sit
		// inside an assert statement.
		assert this.meanOfTheNormalMeanDist.size() == this.varOfTheNormalMeanDist.size();
		assert this.varOfTheNormalMeanDist.size() == this.spikeOfTheDiracDeltaVarDist.size();
		
		return true;
	}

	@Override
	public NormalLocation samplePosterior(Random rand, List<List<Double>> data)
	{
		return posterior(data).sample(rand);
	}

}
