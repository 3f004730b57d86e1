/*
 * Mixture location whose components are sub-locations weighted by stick-breaking weights. A
 * DistributionToken's likelihood is the product over its points of the weighted mixture density;
 * sampling draws each point's component from the weights, then the point from that component. The
 * constructor asserts one sub-location per stick.
 */
package slice.ndp;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import nuts.util.CollUtils;
import nuts.util.EasyFormat;

import slice.stickrep.ImmutableSticks;
import slice.stickrep.LinkedSticks;
import slice.stickrep.Location;
import slice.stickrep.Sticks;

/**
 * NDPLocation is such that:
 * - sum(w_l) = 1
 * - sum(D_l) = 1
 * - v_l : beta distribution of mass alpha
 * (- phi_li : distribution of those points according to D_l)
 */
public class NDPLocation<L extends Location<D>, D> implements Location<DistributionToken<D>>
{
	private final List<L> subLocations;
	private final Sticks w;

	public List<L> getSubLocations()
	{
		return subLocations;
	}

	public Sticks getW()
	{
		return w;
	}
	
	public NDPLocation(List<L> subLocations, Sticks w)
	{
		assert subLocations.size() == w.nSticks();
		this.subLocations = CollUtils.archive(subLocations);
		this.w = new ImmutableSticks(w);
	}
	
	public static <L extends Location<D>, D> NDPLocation<L,D> createNDPLocationFromVs(List<L> subLocations, List<Double> vs)
	{
		Sticks sticks = new LinkedSticks();
		
		// Each value becomes the next stick in order, so the l-th value pairs with the l-th
		// sub-location.
		for(double v : vs)
			sticks.add(v);
		
		return new NDPLocation<L,D>(subLocations, sticks);
	}
	
	public int truncation()
	{
		return this.w.nSticks();
	}
	
	@Override
	public double unnormLoglikelihood(DistributionToken<D> x)
	{
		double logProd = 0;
		
		for(int i = 0; i < x.size(); i++)
		{
			double sum = 0;
			for(int l = 0; l < this.truncation(); l++)
			{
				// Densities are exponentiated before mixing; if all underflow to zero the point
				// contributes negative infinity.
				double likelihood = Math.exp(this.subLocations.get(l).unnormLoglikelihood(x.getPoint(i)));
				sum += w.retreiveW(l)*likelihood;
			}
			
			logProd += Math.log(sum);
		}
		
		return logProd;
	}
	
	/**
	 * Static settings shared by every instance: how many points a sampled token holds and whether
	 * its indicators record the true component.
	 */
	public static int numberOfPointPerCluster = 20;
	public static boolean eraseIndicatorInfo = true;
	public static int numberPerClusterInit = 2;
	
	@Override
	public DistributionToken<D> sample(Random rand)
	{
		List<D> points = new ArrayList<D>();
		List<Integer> indicators = new ArrayList<Integer>();

		for(int i = 0; i < numberOfPointPerCluster; i++)
		{
			// The uniform draw is scaled by one minus the remaining stick length before
			// retreiveIndex maps it to a component.
			double curRand = rand.nextDouble()*(1-w.remainingStickLength());
			int subClusterIndex = this.w.retreiveIndex(curRand);
			
			if(eraseIndicatorInfo)
				indicators.add(i/numberPerClusterInit);
			else
				indicators.add(subClusterIndex);
			
			points.add(this.subLocations.get(subClusterIndex).sample(rand));
		}
		
		return new DistributionToken<D>(points, indicators, truncation());
	}
	
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		for(int l = 0; l < this.w.nSticks(); l++)
		{
			builder.append(EasyFormat.fmt(this.w.retreiveW(l)) + " " + this.getSubLocations().get(l).toString() + " ");
			if(l != this.w.nSticks()-1)
				builder.append("+ ");
		}
		return builder.toString();
	}
	
}
