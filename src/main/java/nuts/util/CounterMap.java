/*
 * Two-level count table: each key owns a Counter row. Every write goes through getCounter, which
 * creates the row on first use, while getCount only reads.
 */
package nuts.util;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A Counter of V for each key K. */
public class CounterMap<K, V> implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Map<K, Counter<V>> counters = new LinkedHashMap<K, Counter<V>>();

	/** The row of key, created empty if absent. */
	public Counter<V> getCounter(K key) {
		return CollUtils.getNoNull(counters, key, new Counter<V>());
	}

	public boolean hasCounter(K key) {
		return counters.containsKey(key);
	}

	public double getCount(K key, V value) {
		Counter<V> c = counters.get(key);
		// A missing row reads as 0 without being created.
		return c == null ? 0.0 : c.getCount(value);
	}

	public void setCount(K key, V value, double count) {
		getCounter(key).setCount(value, count);
	}

	public void incrementCount(K key, V value, double increment) {
		getCounter(key).incrementCount(value, increment);
	}

	public void incrementAll(CounterMap<K, V> other) {
		for (Map.Entry<K, Counter<V>> e : other.counters.entrySet())
			getCounter(e.getKey()).incrementAll(e.getValue());
	}

	public Set<K> keySet() {
		return counters.keySet();
	}

	/** Normalizes each row separately. */
	public void normalize() {
		for (Counter<V> c : counters.values())
			c.normalize();
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		for (Map.Entry<K, Counter<V>> e : counters.entrySet())
			result.append(e.getKey()).append(" -> ").append(e.getValue()).append("\n");
		return result.toString();
	}
}
