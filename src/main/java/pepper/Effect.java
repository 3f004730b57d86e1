/*
 * Holds the output side of an Edit: phoneme ids y and z, with -1 marking an empty slot, classified
 * by the same -1 rules as Edit.getEditType. Equality and the hash use only y and z. Ordering
 * instead compares the printed text, which depends on the characters the Encodings give for each
 * id.
 */
package pepper;

import java.io.Serializable;

public class Effect implements Comparable<Effect>,Serializable {
	private static final long serialVersionUID = 1L;

	public final int y,z;
	private final Encodings enc;
	
	public Effect( Encodings enc, int y, int z ) {
		this.enc = enc;
		this.y = y; this.z = z;
	}
	
	// SUBSTITUTION
	public Effect( Encodings enc, int y ) {
		this.enc = enc;
		this.y = y; this.z = -1;
	}
	
	// DELETION
	public Effect( Encodings enc ) { 
		this.enc = enc;
		this.y = -1; this.z = -1;
	 } 
	
	public Edit.EditType getEditType() {
		if ( y == -1 ) return Edit.EditType.DELETION;
		if ( z == -1 ) return Edit.EditType.SUBSTITUTION;
		return Edit.EditType.FISSION;
	}
	
	public boolean isDeletion() { return getEditType().equals( Edit.EditType.DELETION ); }
	public boolean isSubstitution() { return getEditType().equals( Edit.EditType.SUBSTITUTION ); }
	public boolean isFission() { return getEditType().equals( Edit.EditType.FISSION ); }
	
	/**
	 * The input phoneme and the context print as asterisks, since an Effect holds neither.
	 */
	public String toString() {
		if ( y == -1 ) return String.format("* -> / *" );
		if ( z == -1 ) return String.format("* -> %c / *", x2s(y) );
		return String.format("* -> %c %c / *", x2s(y), x2s(z) );
	}
	
	
	@Override
	public boolean equals(Object o) {
        if(this == o) { return true; }
        if(o == null) { return false; }
        if(!(o instanceof Effect)) { return false; }
        
        Effect o_cast = (Effect) o;
        if ( y != o_cast.y ) return false;
        if ( z != o_cast.z ) return false;
        return true;
	}

   @Override
   public int hashCode() {
        int hashCode = 0;
        
        hashCode = 29*hashCode + y;
        hashCode = 29*hashCode + z;
        
        return hashCode;
   }
	
	private char x2s(int x) { return enc.phoneId2Char( x ); }
	
	/**
	 * Sorts by printed text, so the order follows the characters from phoneId2Char rather than the
	 * numeric ids.
	 */
	@Override
	public int compareTo(Effect o) {
		return toString().compareTo( o.toString() );
	}

}
