package nuts.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Objects (null included) numbered 0, 1, 2, ... in the order they were added. */
public class Indexer<T> implements Serializable {
	private static final long serialVersionUID = 1L;
	private final List<T> i2o = new ArrayList<T>();
	private final Map<T, Integer> o2i = new HashMap<T, Integer>();

	@SafeVarargs
	public final void addToIndex(T... objects) {
		for (T o : objects)
			if (!o2i.containsKey(o)) {
				o2i.put(o, i2o.size());
				i2o.add(o);
			}
	}

	/** Index of o, or -1 if it was never added. */
	public int o2i(T o) {
		Integer i = o2i.get(o);
		return i == null ? -1 : i;
	}

	public T i2o(int i) {
		return i2o.get(i);
	}

	public boolean containsObject(T o) {
		return o2i.containsKey(o);
	}

	public int size() {
		return i2o.size();
	}

	public Set<T> objects() {
		return new LinkedHashSet<T>(i2o);
	}
}
