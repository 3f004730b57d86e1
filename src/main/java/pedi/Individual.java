/*
 * Identifies a person by first and family name; equality and hashing both use the joined id
 * "first-family", whose hash is computed once in the constructor.
 */
package pedi;

/**
 * Identification for a single individual, no sex status
 */
public class Individual {
	/**
	 * Should be considered immutable
	 */
	public final String firstName;
	public final String familyName;
	public final int hash;
	public final String id;
	
	public Individual(final String firstName, final String familyName) {
		this.firstName = firstName;
		this.familyName = familyName;
		id = firstName + "-" + familyName;
		// Both inputs are final, so the cached hash matches the id that equals compares.
		hash = id.hashCode();
	}
	
	@Override
	public int hashCode() {
		return hash;
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		}
		return ((Individual) obj).id.equals(id);
	}
	
	@Override
	public String toString() {
		return id;
	}
}
