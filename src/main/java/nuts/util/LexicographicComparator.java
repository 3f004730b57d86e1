/*
 * Orders lists by their first unequal element, then by length: [1, 3] follows [1, 2, 9], and [1,
 * 2] precedes [1, 2, 0].
 */
package nuts.util;

import java.util.Comparator;
import java.util.List;

/** Compares lists element by element; a proper prefix comes first. */
public class LexicographicComparator<T extends Comparable<? super T>> implements Comparator<List<T>> {
	public int compare(List<T> a, List<T> b) {
		return lexCompare(a, b);
	}

	public static <T extends Comparable<? super T>> int lexCompare(List<T> a, List<T> b) {
		for (int i = 0; i < a.size() && i < b.size(); i++) {
			int c = a.get(i).compareTo(b.get(i));
			if (c != 0)
				return c;
		}
		return Integer.compare(a.size(), b.size());
	}
}
