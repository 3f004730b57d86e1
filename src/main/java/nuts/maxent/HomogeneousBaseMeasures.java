/*
 * Gives every input the same label support: the constructor's labels, deduplicated and sorted by
 * natural ordering, fixed once and returned as one unmodifiable set.
 */
package nuts.maxent;

import java.util.Collection;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

public class HomogeneousBaseMeasures<I,L> implements BaseMeasures<I,L> {
	private SortedSet<L> unmodifiableCommonBaseMeasure = new TreeSet<L>();
	
	public HomogeneousBaseMeasures(Collection<L> labels) {
		unmodifiableCommonBaseMeasure.addAll(labels);
		unmodifiableCommonBaseMeasure = Collections.unmodifiableSortedSet(unmodifiableCommonBaseMeasure);
	}

	@Override
	public SortedSet<L> support(I input) {
		return unmodifiableCommonBaseMeasure;
	}

}
