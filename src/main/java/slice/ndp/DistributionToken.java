/*
 * Holds a fixed list of observations with one mutable component index per observation, plus a map
 * from each component to its observations. Every indicator change rebuilds that map in full, and
 * membersOfCluster reads it, checked against a linear scan when assertions are on.
 */
package slice.ndp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nuts.util.CollUtils;

/**
 * List of (observation, mixture component indicator)
 */
public class DistributionToken<D>
{
	private final List<D> points;
	private final List<Integer> indicators;
	private Map<Integer, List<D>> inverse;
	/**
	 * Bounds indicator values in setIndicators, by assertion only.
	 */
	private final int truncation;
	
	/**
	 * @param points list of data points
	 * @param indicators indicating the component where the data point is sampled
	 * @param truncation number of components
	 */
	public DistributionToken(List<D> points, List<Integer> indicators, int truncation)
	{
		this.points = CollUtils.archive(points);
		this.indicators = new ArrayList<Integer>();
		this.indicators.addAll(indicators);
		this.truncation = truncation;
		refreshInverse();
	}
	
	private void refreshInverse()
	{
		// Points are grouped in data order: indicators [1,0,1] over points a,b,c give {0:[b],
		// 1:[a,c]}.
		this.inverse = new HashMap<Integer, List<D>>(); 
		for(int i = 0; i < indicators.size(); i++)
		{
			int clusterIndex = this.indicators.get(i);
			int dataIndex = i;
			
			List<D> set = this.inverse.get(clusterIndex);
			
			if(set == null)
			{
				set = new ArrayList<D>();
				this.inverse.put(clusterIndex, set);
			}
			
			set.add(points.get(dataIndex));
		}
	}
	
	public int size()
	{
		return this.indicators.size();
	}
	
	public int getIndicators(int i)
	{
		return this.indicators.get(i);
	}
	
	public D getPoint(int i)
	{
		return this.points.get(i);
	}
	
	public void setIndicators(int i, int value)
	{
		assert value >= 0 && value < this.truncation;
		this.indicators.set(i, value);
		// Rebuilding keeps membersOfCluster consistent with the indicators but costs a full pass
		// over all points per call.
		refreshInverse();
	}
	
	/**
	 * Warning: those positions might be affected by further modifications!
	 */
	public Collection<D> membersOfCluster(int l)
	{	
		// Returns a fresh list, empty for a component with no points, so callers may change it
		// without touching the map.
		Collection<D> result = new ArrayList<D>();
	
		if(inverse.get(l) != null)
			result.addAll(inverse.get(l));
		
		assert result.equals(slowMembersOfCluster(l));
		
		return result;
	}
	
	private Collection<D> slowMembersOfCluster(int l)
	{
		Collection<D> result = new ArrayList<D>();
		
		for(int i = 0; i < this.size(); i++)
		{
			if(getIndicators(i) == l)
				result.add(getPoint(i));
		}
		
		return result;
	}
	
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		// Key order follows the HashMap, so clusters are not necessarily printed in ascending
		// order.
		for(int clusterIndex : this.inverse.keySet())
			result.append("(" + clusterIndex + " : " + this.membersOfCluster(clusterIndex) + ") ");
		
		return result.toString();
	}

}
