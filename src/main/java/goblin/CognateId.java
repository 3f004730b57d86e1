/*
 * A serializable key for a cognate set wrapping a string; equality and hashing use that string
 * alone, so ids made from equal strings are one map key.
 */
package goblin;

import java.io.Serializable;

public class CognateId implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final CognateId dummy = new CognateId("dummy");

	private final String id;

	public CognateId( String id ) {
		this.id = id;
	}

	@Override
	public String toString() { return id; }

	@Override
	public boolean equals(Object o) {
		if ( this == o ) return true;
		if ( !(o instanceof CognateId) ) return false;
		return id.equals( ((CognateId) o).id );
	}

	@Override
	public int hashCode() { return id.hashCode(); }
}
