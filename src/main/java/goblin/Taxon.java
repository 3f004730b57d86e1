/*
 * Names a language; equality, hashing and ordering all go by the name alone, so two Taxon objects
 * built from the same string are interchangeable as map keys.
 */
package goblin;

import java.io.Serializable;

public class Taxon implements Comparable<Taxon>, Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;

	public Taxon( String name ) {
		this.name = name;
	}

	@Override
	public String toString() { return name; }

	@Override
	public boolean equals(Object o) {
		if ( this == o ) return true;
		if ( !(o instanceof Taxon) ) return false;
		return name.equals( ((Taxon) o).name );
	}

	@Override
	public int hashCode() { return name.hashCode(); }

	@Override
	public int compareTo(Taxon o) {
		return name.compareTo( o.name );
	}
}
