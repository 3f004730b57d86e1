/*
 * Holds a time series as two parallel lists of times and integer symbol values, read by index and
 * printed one "value@time" line per entry.
 */
package gep.timeseries;

import java.util.Collections;
import java.util.List;

import nuts.util.Indexer;

public class Measurements {
	private final List<Double> times;
	private final List<Integer> values;
	public double getTime(int idx) {
		return this.times.get(idx);
	}
	public int getValue(int idx) {
		return this.values.get(idx);
	}
	public List<Double> getTimes() {
		return Collections.unmodifiableList(this.times);
	}
	public List<Integer> getValues() {
		return Collections.unmodifiableList(this.values);
	}
	/**
	 * Stores the given lists themselves, so later changes made by the caller show through; the
	 * sizes must match or construction throws.
	 */
	public Measurements(List<Double> times, 
			List<Integer> values) {
		this.times = times;
		this.values = values;
		if (times.size() != values.size()) {
			throw new RuntimeException();
		}
	}
	/**
	 * @param indexer This is to print to be converted to the 'actual' string: might be null,
	 * then we don't call '.i2o'. 
	 */
	public String toString(Indexer indexer) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < this.size(); i++) {
			// With an indexer, each value is mapped through i2o before printing; e.g. value 2 at
			// time 1.5 prints as the mapped symbol followed by "@1.5".
			result.append("" + 
				(indexer==null? values.get(i) : indexer.i2o(values.get(i).intValue()))+
				"@" + times.get(i) + "\n");
		}
		return result.toString();
	}
	@Override
	public String toString() { return toString(null); }	
	/**
	 * Counts times, which equals the count of values because of the constructor check.
	 */
	public int size() {
		return times.size();
	}
}
