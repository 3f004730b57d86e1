/*
 * Sparse map from keys to double counts, kept in insertion order in one LinkedHashMap. Absent keys
 * read as 0. Increments, normalization and argMax all work on that map, so iteration, keySet and
 * ties follow first-insertion order.
 */
package nuts.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Double counts keyed by objects; a key stays a key when its count reaches 0. */
public class Counter<T> implements Iterable<T>, Serializable {
	private static final long serialVersionUID = 1L;
	private final Map<T, Double> counts = new LinkedHashMap<T, Double>();

	public double getCount(T key) {
		Double c = counts.get(key);
		// Reading a missing key does not add it, unlike incrementCount.
		return c == null ? 0.0 : c;
	}

	public void setCount(T key, double count) {
		counts.put(key, count);
	}

	public void incrementCount(T key, double increment) {
		counts.put(key, getCount(key) + increment);
	}

	public void incrementAll(Counter<? extends T> other) {
		for (Map.Entry<? extends T, Double> e : other.counts.entrySet())
			incrementCount(e.getKey(), e.getValue());
	}

	public void incrementAll(Collection<? extends T> keys, double increment) {
		for (T key : keys)
			incrementCount(key, increment);
	}

	public double totalCount() {
		double sum = 0.0;
		for (double c : counts.values())
			sum += c;
		return sum;
	}

	public void normalize() {
		double total = totalCount();
		for (Map.Entry<T, Double> e : counts.entrySet())
			e.setValue(e.getValue() / total);
	}

	public Set<T> keySet() {
		return counts.keySet();
	}

	public boolean containsKey(T key) {
		return counts.containsKey(key);
	}

	public double removeKey(T key) {
		Double c = counts.remove(key);
		return c == null ? 0.0 : c;
	}

	public T argMax() {
		T best = null;
		double max = Double.NEGATIVE_INFINITY;
		for (Map.Entry<T, Double> e : counts.entrySet())
			if (best == null || e.getValue() > max) {
				best = e.getKey();
				max = e.getValue();
			}
		return best;
	}

	public double max() {
		// Checks for emptiness because argMax would give null there.
		return counts.isEmpty() ? Double.NEGATIVE_INFINITY : getCount(argMax());
	}

	public Iterator<T> iterator() {
		return counts.keySet().iterator();
	}

	@Override
	public String toString() {
		return toString(counts.size());
	}

	/** The maxEntries largest counts, largest first. */
	public String toString(int maxEntries) {
		List<Map.Entry<T, Double>> entries = new ArrayList<Map.Entry<T, Double>>(counts.entrySet());
		// Sorts a copy of the entries by descending count, so insertion order is left intact.
		Collections.sort(entries, (a, b) -> Double.compare(b.getValue(), a.getValue()));
		StringBuilder result = new StringBuilder("[");
		for (int i = 0; i < entries.size() && i < maxEntries; i++)
			result.append(i == 0 ? "" : ", ").append(entries.get(i).getKey()).append(" : ").append(entries.get(i).getValue());
		// Marks that entries were cut: toString(2) on three keys prints two of them, then ", ...".
		if (entries.size() > maxEntries)
			result.append(", ...");
		return result.append("]").toString();
	}
}
