package nuts.io;

import java.util.Iterator;

/** Lets an iterator be used in a for-each loop (once). */
public class IteratorWrapper<T> implements Iterable<T> {
	private final Iterator<T> it;

	private IteratorWrapper(Iterator<T> it) {
		this.it = it;
	}

	public static <T> Iterable<T> IW(Iterator<T> it) {
		return new IteratorWrapper<T>(it);
	}

	public Iterator<T> iterator() {
		return it;
	}
}
