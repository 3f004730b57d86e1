/*
 * Value key for an edit context: equality and hashing use only the three ints.
 */
package pepper;

import java.io.Serializable;

/** The context of an edit: phoneme x between the equivalence classes c1 and c2. */
public class Environment implements Serializable {
	private static final long serialVersionUID = 1L;

	public final int c1, x, c2;

	public Environment( Encodings enc, int c1, int x, int c2 ) {
		this.c1 = c1; this.x = x; this.c2 = c2;
	}

	@Override
	public boolean equals(Object o) {
		if(this == o) { return true; }
		if(!(o instanceof Environment)) { return false; }
		Environment o_cast = (Environment) o;
		// Must agree with hashCode, which mixes the same three fields.
		return c1 == o_cast.c1 && x == o_cast.x && c2 == o_cast.c2;
	}

	@Override
	public int hashCode() {
		int hashCode = 0;
		// Base-29 mix in c1, x, c2 order, e.g. (1, 2, 3) gives (1 * 29 + 2) * 29 + 3 = 902.
		hashCode = 29*hashCode + c1;
		hashCode = 29*hashCode + x;
		hashCode = 29*hashCode + c2;
		return hashCode;
	}
}
