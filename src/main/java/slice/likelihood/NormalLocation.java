/*
 * Diagonal normal location: each dimension has its own mean and variance, the log-likelihood of a
 * vector adds Gaussian.logProb over the dimensions, and sampling draws each coordinate
 * independently. The dimension is the mean list's size, so the variance list and any input vector
 * need at least that many entries.
 */
package slice.likelihood;

import fig.prob.Gaussian;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import nuts.util.EasyFormat;

import slice.stickrep.Location;

/**
 * A normal distribution: cluster centers, variances
 */
public class NormalLocation implements Location<List<Double>>
{
	private List<Double> mean;
	private List<Double> var;
	
	public NormalLocation(List<Double> mean, List<Double> var)
	{
		// Stores the caller's lists by reference, so later changes to them alter this location.
		this.mean = mean;
		this.var = var;
	}

	@Override
	public double unnormLoglikelihood(List<Double> x)
	{
		double sum = 0;
		
		for(int d = 0; d < dim(); d++)
			sum += Gaussian.logProb(this.mean.get(d), this.var.get(d), x.get(d));
		
		return sum;
	}
	
	public int dim()
	{
		return this.mean.size();
	}

	@Override
	public List<Double> sample(Random rand)
	{
		List<Double> result = new ArrayList<Double>();
		
		for(int i = 0; i < dim(); i++)
			result.add(Gaussian.sample(rand, this.mean.get(i), this.var.get(i)));
		
		return result;
		
	}
	
	@Override
	public String toString()
	{
		return "N(" + EasyFormat.fmt(mean) + ", " + EasyFormat.fmt(var) + ")";
	}
	
	public List<Double> getMean()
	{
		return Collections.unmodifiableList(mean);
	}
	
	public List<Double> getVar()
	{
		return Collections.unmodifiableList(var);
	}
	
}
