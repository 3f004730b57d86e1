/*
 * Wraps a pedigree in which each individual has both parents or neither, and builds three indexes
 * in one pass: founders, the children of each parent, and the children of each (father, mother)
 * pair. The source is first copied into a SimplePedigree, so the indexes match that copy and later
 * changes to the source are not reflected. All queries read these maps.
 */
package pedi;

import fig.basic.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pedigree in which every individual has either both parents known or none (a founder),
 * indexed by children and by marriages
 */
public class RegularPedigree implements Pedigree {
	private final SimplePedigree pedigree;
	private final Set<Individual> founders = new LinkedHashSet<Individual>();
	private final Map<Individual, List<Individual>> children = new HashMap<Individual, List<Individual>>();
	private final Map<Pair<Individual, Individual>, List<Individual>> marriages = new LinkedHashMap<Pair<Individual, Individual>, List<Individual>>();
	
	public static RegularPedigree getRegularPedigree(final Pedigree p) {
		return new RegularPedigree(p);
	}
	
	private RegularPedigree(final Pedigree p) {
		pedigree = new SimplePedigree(p);
		// Every individual gets an empty list before any list is filled, so the adds below find a
		// list for each parent and leaves can test isEmpty on anyone.
		for (final Individual i : pedigree.individuals()) {
			children.put(i, new ArrayList<Individual>());
		}
		for (final Individual i : pedigree.individuals()) {
			final Individual father = parent(i, 0);
			final Individual mother = parent(i, 1);
			if (father == null && mother == null) {
				founders.add(i);
				continue;
			}
			// An individual with only one known parent is rejected here.
			if (father == null || mother == null) {
				throw new RuntimeException("Only one parent known for " + i);
			}
			children.get(father).add(i);
			children.get(mother).add(i);
			// Father first, mother second, matching parent indices 0 and 1.
			final Pair<Individual, Individual> marriage = Pair.makePair(father, mother);
			if (!marriages.containsKey(marriage)) {
				marriages.put(marriage, new ArrayList<Individual>());
			}
			marriages.get(marriage).add(i);
		}
	}
	
	@Override
	public Collection<Individual> individuals() {
		return pedigree.individuals();
	}
	
	@Override
	public Individual parent(final Individual i, final int index) {
		return pedigree.parent(i, index);
	}
	
	public Set<Individual> founders() {
		return founders;
	}
	
	public Iterable<Individual> children(final Individual i) {
		// Returns the stored list itself, or null for someone outside the pedigree.
		return children.get(i);
	}
	
	public List<Individual> children(final Pair<Individual, Individual> marriage) {
		return marriages.get(marriage);
	}
	
	/**
	 * Each marriage is (father, mother)
	 */
	public Iterable<Pair<Individual, Individual>> marriages() {
		return marriages.keySet();
	}
	
	public Iterable<Individual> leaves() {
		// Collects childless individuals in the order of individuals().
		final List<Individual> result = new ArrayList<Individual>();
		for (final Individual i : individuals()) {
			if (children.get(i).isEmpty()) {
				result.add(i);
			}
		}
		return result;
	}
	
	@Override
	public String toString() {
		return "RegularPedigree(individuals=" + individuals().size() + ",founders=" + founders.size()
				+ ",marriages=" + marriages.size() + ")";
	}
}
