/*
 * Declares the serializable interface that gives, for each input, the sorted set of labels a model
 * may assign to it.
 */
package nuts.maxent;

import java.io.Serializable;
import java.util.SortedSet;

/**
 * The only method required is support(), which for
 * an input, returns the set of allowable labels.  We
 * may assume that the P(L|input) is nonzero ONLY for 
 * these labels.
 */
public interface BaseMeasures<I,L> extends Serializable {
	public SortedSet<L> support(I input);
}
