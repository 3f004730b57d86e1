/*
 * In-memory pedigree: a set of individuals in insertion order plus, for each child, a two-slot
 * array of parents. addRelation adds both ends to the set, and the copy constructor replays
 * another pedigree through add and addRelation.
 */
package pedi;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Pedigree held in memory; a parent named in a relation becomes an individual too
 */
public class SimplePedigree implements Pedigree {
	private final Set<Individual> individuals = new LinkedHashSet<Individual>();
	private final Map<Individual, Individual[]> parents = new HashMap<Individual, Individual[]>();
	
	public SimplePedigree() {
	}
	
	public SimplePedigree(final Pedigree p) {
		for (final Individual i : p.individuals()) {
			add(i);
			for (int index = 0; index < 2; index++) {
				final Individual parent = p.parent(i, index);
				if (parent != null) {
					addRelation(parent, i, index);
				}
			}
		}
	}
	
	public void add(final Individual i) {
		individuals.add(i);
	}
	
	/**
	 * @param parentIndex 0 for the father, 1 for the mother
	 */
	public void addRelation(final Individual parent, final Individual child, final int parentIndex) {
		add(child);
		add(parent);
		Individual[] current = parents.get(child);
		if (current == null) {
			// The array is created on first use; an unset slot stays null.
			parents.put(child, current = new Individual[2]);
		}
		// A later call with the same index replaces the earlier parent.
		current[parentIndex] = parent;
	}
	
	@Override
	public Collection<Individual> individuals() {
		return individuals;
	}
	
	@Override
	public Individual parent(final Individual i, final int index) {
		final Individual[] current = parents.get(i);
		// Null for anyone with no recorded parent; for a recorded child, an index other than 0 or
		// 1 throws ArrayIndexOutOfBoundsException.
		return current == null ? null : current[index];
	}
}
