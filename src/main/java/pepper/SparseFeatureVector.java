/*
 * Stores feature values in a string-keyed Counter. Values can be set, incremented, or added from
 * another FeatureVector after scaling, and the vector has a short printable form.
 */
package pepper;

import java.util.Iterator;

import nuts.util.Counter;

public class SparseFeatureVector implements FeatureVector {
	private Counter<String> counter;
	public SparseFeatureVector() {
		counter = new Counter<String>();
	}
	/**
	 * Copies every key and its value from model into a new counter, so later changes to either
	 * vector do not affect the other.
	 */
	public SparseFeatureVector(FeatureVector model) {
		counter = new Counter<String>();
		for(String key : model) {
			double count = model.getValue(key);
			counter.setCount(key, count);
		}
	}
	public double getValue(String feature) {
		return counter.getCount(feature);
	}
	
	public void setValue(String feature, double value) {
		counter.setCount(feature, value);
	}
	
	public void incrValue(String feature, double value) {
		counter.incrementCount(feature, value);
	}
	public void add(FeatureVector v2, double scalingFactor) {
		for(String key : v2) {
			double increment = v2.getValue(key) * scalingFactor;
			counter.incrementCount(key, increment);
		}
	}
	
	/**
	 * Once set, toString returns this string unchanged, whatever the current contents are.
	 */
	private String stringRepn = null;
	public String toString() {
		if(stringRepn != null) return stringRepn;
		int c = 0;
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		for(String key : counter) {
			if(c > 0) sb.append(' ');
			// At most ten entries are printed. The eleventh key appends " ..." and ends the loop.
			if(++c>10) {
				sb.append(" ...");
				break;
			}
			sb.append((key + ":" + counter.getCount(key)));
		}
		sb.append(']');
		return sb.toString();
	}
	
	public void setStringRepn(String stringRepn) {
		this.stringRepn = stringRepn;
	}
	public Iterator<String> iterator() {
		return counter.iterator();
	}
}
