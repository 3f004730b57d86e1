package pedi;

import java.util.Collection;

/**
 * Linking a set of individuals with (potentially missing) parents.
 */
public interface Pedigree {
	Collection<Individual> individuals();
	
	/**
	 * @param i
	 * @param index either 0 or 1
	 * @return null if no parent known (founder)
	 */
	Individual parent(Individual i, int index);
}
