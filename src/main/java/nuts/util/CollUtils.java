/*
 * Static helpers that create ArrayList, HashMap and HashSet, combine collections as sets, and move
 * list elements. The getNoNull family inserts a default when a key is missing. It underlies invert
 * and the multimap helpers, so a lookup on a missing key changes the map it reads.
 */
package nuts.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CollUtils {
	public static <T> ArrayList<T> list() {
		return new ArrayList<T>();
	}

	public static <T> ArrayList<T> list(Collection<? extends T> c) {
		return new ArrayList<T>(c);
	}

	public static <K, V> HashMap<K, V> map() {
		return new HashMap<K, V>();
	}

	public static <T> HashSet<T> set() {
		return new HashSet<T>();
	}

	public static <T> HashSet<T> set(Collection<? extends T> c) {
		return new HashSet<T>(c);
	}

	public static <T> T pick(Collection<T> c) {
		// On an empty collection the iterator throws NoSuchElementException.
		return c.iterator().next();
	}

	public static <T> T last(List<T> l) {
		// An empty list gives get(-1), which throws IndexOutOfBoundsException.
		return l.get(l.size() - 1);
	}

	public static <K, V> V getNoNull(Map<K, V> m, K key, V dflt) {
		V v = m.get(key);
		// A key mapped to null counts as missing and is overwritten with dflt.
		if (v == null) {
			v = dflt;
			m.put(key, v);
		}
		return v;
	}

	public static <K, V> Set<V> getNoNullSet(Map<K, Set<V>> m, K key) {
		return getNoNull(m, key, new HashSet<V>());
	}

	public static <K, V> List<V> getNoNullList(Map<K, List<V>> m, K key) {
		return getNoNull(m, key, new ArrayList<V>());
	}

	public static List<Integer> ints(int n) {
		List<Integer> result = list();
		for (int i = 0; i < n; i++)
			result.add(i);
		return result;
	}

	public static <K, V> Map<V, Set<K>> invert(Map<K, V> m) {
		Map<V, Set<K>> result = map();
		for (Map.Entry<K, V> e : m.entrySet())
			getNoNullSet(result, e.getValue()).add(e.getKey());
		return result;
	}

	public static <T> Set<T> inter(Collection<? extends T> a, Collection<? extends T> b) {
		Set<T> result = set(a);
		result.retainAll(b);
		return result;
	}

	public static <T> Set<T> union(Collection<? extends T> a, Collection<? extends T> b) {
		Set<T> result = set(a);
		result.addAll(b);
		return result;
	}

	public static <T> boolean intersects(Collection<? extends T> a, Collection<? extends T> b) {
		for (T t : a)
			if (b.contains(t))
				return true;
		return false;
	}

	public static <T> List<T> archive(List<T> l) {
		// Copies first, so later changes to l do not show through the returned read-only view.
		return Collections.unmodifiableList(list(l));
	}

	/** Moves elements from the end of from to to, until from has nToKeep elements. */
	public static <T> void transfer(List<T> from, int nToKeep, List<T> to) {
		while (from.size() > nToKeep)
			to.add(from.remove(from.size() - 1));
	}

	public static <K, V> Map<K, V> cnstMap(Collection<K> keys, V value) {
		Map<K, V> result = map();
		for (K k : keys)
			result.put(k, value);
		return result;
	}
}
