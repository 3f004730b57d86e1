package nuts.util;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/** A map giving the same value for every key. */
public class All2OneMap<K, V> extends AbstractMap<K, V> {
	private final V value;

	public All2OneMap(V value) {
		this.value = value;
	}

	@Override
	public V get(Object key) {
		return value;
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return Collections.emptySet();
	}
}
