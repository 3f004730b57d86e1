/*
 * Represents a rewrite of one phoneme id x, between equivalence classes c1 and c2, into nothing,
 * one phoneme y, or two phonemes y z, with -1 marking an empty output slot. The constructors
 * either fill y and z or leave them at -1. getEditType reads that -1 pattern, and every classifier
 * and both printers branch on it. An Edit splits into an Environment (c1, x, c2) and an Effect (y,
 * z), and can be rebuilt from the two. toString writes the "x -> y z / c1 _ c2" form, parseEdit
 * reads it back through the Encodings lookups, and printEdits joins a list of edits in that form.
 */
package pepper;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Edit implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * c1 and c2 are equivalence-class indexes and x, y, z are phoneme ids; y is -1 for a deletion,
	 * and z is -1 for both deletion and substitution.
	 */
	public final int c1, x, c2, y, z;
	private final Encodings enc;
	public Encodings getEncodings() { return enc; }
	
	
	public enum EditType {
		FISSION,
		SUBSTITUTION,
		DELETION
	}
	
	public Edit( Encodings enc, int c1, int x, int c2, int y, int z  ) {
		this.c1 = c1; this.x = x; this.c2 = c2;
		this.y = y; this.z = z;
		this.enc = enc;
	}
	
	public Edit( Encodings enc, int c1, int x, int c2, int y ) {
		this.c1 = c1; this.x = x; this.c2 = c2;
		this.y = y; this.z = -1;
		this.enc = enc;
	}
	
	public Edit( Encodings enc, int c1, int x, int c2 ) {
		this.c1 = c1; this.x = x; this.c2 = c2;
		this.y = -1; this.z = -1;
		this.enc = enc;
	}
	
	public Edit( Encodings enc, Environment env, Effect eff ) {
		this.c1 = env.c1; this.x = env.x; this.c2 = env.c2;
		this.y = eff.y; this.z = eff.z;
		this.enc = enc;
	}
	
	public Environment getEnvironment() { return new Environment( enc, c1, x, c2 ); }
	public Effect getEffect() { return new Effect( enc, y, z ); }
	
	/**
	 * y is tested first, so an edit with y = -1 is a deletion whatever z holds.
	 */
	public EditType getEditType() {
		if ( y == -1 ) return EditType.DELETION;
		if ( z == -1 ) return EditType.SUBSTITUTION;
		return EditType.FISSION;
	}
	
	public boolean isDeletion() { return getEditType().equals( EditType.DELETION ); }
	public boolean isSubstitution() { return getEditType().equals( EditType.SUBSTITUTION ); }
	public boolean isFission() { return getEditType().equals( EditType.FISSION ); }
	
	/**
	 * True for every edit except a fission that is neither a left nor a right insertion, such as a
	 * -> b c.
	 */
	public boolean isInDelSub() { 
		if ( isDeletion() ) return true;
		if ( isSubstitution() ) return true;
		if ( isInsertion() ) return true;
		return false;
	}
	
	public boolean isInsertion() {
		if ( isLeftInsertion() ) return true;
		if ( isRightInsertion() ) return true;
		return false;
	}
	
	/**
	 * A fission whose second output repeats x, such as a -> b a, is an insertion to the left of x.
	 */
	public boolean isLeftInsertion() {
		if ( !isFission() ) return false;
		// When both outputs equal x (a -> a a), this returns false, so that edit counts only as a
		// right insertion.
		if ( ( x == y ) && ( x == z ) ) return false;
		return x == z;
	}
	
	public boolean isRightInsertion() {
		if ( !isFission() ) return false;
		return x == y;
	}
	
	public String toString() {
		// Each phoneme id is printed through %c as the char from phoneId2Char, and the class
		// descriptions fill the slots on each side of the underscore.
		if ( y == -1 ) return String.format("%c -> / %s _ %s", x2s(x), c2s(c1), c2s(c2) );
		if ( z == -1 ) return String.format("%c -> %c / %s _ %s", x2s(x), x2s(y), c2s(c1), c2s(c2) );
		return String.format("%c -> %c %c / %s _ %s", x2s(x), x2s(y), x2s(z), c2s(c1), c2s(c2) );
	}
	
	/**
	 * An edit of the form x -> x that changes nothing; printEdits leaves these out.
	 */
	public boolean isSelfSubstitution() {
		return getEditType().equals( EditType.SUBSTITUTION ) && ( x == y );
	}
	
	public String contextFreeToString() {
		if ( y == -1 ) return String.format("%c -> ", x2s(x) );
		if ( z == -1 ) return String.format("%c -> %c", x2s(x), x2s(y) );
		return String.format("%c -> %c %c ", x2s(x), x2s(y), x2s(z) );
	}
	
	
	/**
	 * Only the five ints are compared and the Encodings reference plays no part, which matches
	 * hashCode folding the same fields.
	 */
	@Override
	public boolean equals(Object o) {
        if(this == o) { return true; }
        if(o == null) { return false; }
        if(!(o instanceof Edit)) { return false; }
        
        Edit o_cast = (Edit) o;
        if ( c1 != o_cast.c1 ) return false;
        if ( c2 != o_cast.c2 ) return false;
        if ( x != o_cast.x ) return false;
        if ( y != o_cast.y ) return false;
        if ( z != o_cast.z ) return false;
        return true;
	}
	
	@Override
	public int hashCode() {
        // Folds c1, c2, x, y, z in that order with multiplier 29; for example, all zero with z =
        // -1 gives -1.
        int hashCode = 0;
        
        hashCode = 29*hashCode + c1;
        hashCode = 29*hashCode + c2;
        hashCode = 29*hashCode + x;
        hashCode = 29*hashCode + y;
        hashCode = 29*hashCode + z;
        
        return hashCode;
	}
	  
	private char x2s(int x) { return enc.phoneId2Char( x ); }
	private String c2s(int c) { return enc.getEqClassDescription(c); }
	
	/**
	 * Yields NC * alpha * NC environments, one for each class pair and phoneme.
	 */
	public static Set<Environment> allEnvironments( Encodings enc) {
		Set<Environment> allEnvironments = new HashSet<Environment>();
		
		int NC = enc.getNumberOfEqClasses();
		int alpha = enc.getNumberOfPhonemes();
		
		for ( int c1 = 0; c1 < NC; c1++ ) {
			for ( int x = 0; x < alpha; x++ ) {
				for ( int c2 = 0; c2 < NC; c2++ ) {
					allEnvironments.add( new Environment( enc, c1, x, c2 ) );
				}
			}
		}
		return allEnvironments;
	}
	
	/**
	 * Each environment contributes one deletion, alpha substitutions and alpha*alpha fissions, so
	 * the set holds NC*NC*alpha*(1 + alpha + alpha*alpha) edits.
	 */
	public static Set<Edit> allEdits( Encodings enc ) {
		Set<Edit> allEdits = new HashSet<Edit>();
		
		int NC = enc.getNumberOfEqClasses();
		int alpha = enc.getNumberOfPhonemes();
		
		for ( int c1 = 0; c1 < NC; c1++ ) {
			for ( int x = 0; x < alpha; x++ ) {
				for ( int c2 = 0; c2 < NC; c2++ ) {
					allEdits.add( new Edit(enc, c1,x,c2) );
					for ( int y = 0; y < alpha; y++ ) {
						allEdits.add( new Edit(enc, c1,x,c2,y) );
						for ( int z = 0; z < alpha; z++ ) {
							allEdits.add( new Edit(enc, c1,x,c2,y,z) );
						}
					}
				}
			}
		}
		return allEdits;
	}
	
	/**
	 * Each pattern mirrors the toString layout: single-character groups capture phonemes and the
	 * longer groups capture class descriptions, with exactly one whitespace character allowed
	 * after the underscore.
	 */
	private static Pattern deletionPattern = Pattern.compile("\\s*([^ ])\\s+[-][>]\\s+[/]\\s+([^ ]+)\\s+[_]\\s([^ ]+)\\s*") ;
	private static Pattern substitutionPattern = Pattern.compile("\\s*([^ ])\\s+[-][>]\\s+([^ ])\\s+[/]\\s+([^ ]+)\\s+[_]\\s([^ ]+)\\s*");
	private static Pattern fissionPattern = Pattern.compile("\\s*([^ ])\\s+[-][>]\\s+([^ ])\\s+([^ ])\\s+[/]\\s+([^ ]+)\\s+[_]\\s([^ ]+)\\s*");
	
	public static Edit parseEdit( Encodings enc, String stringRepn ) {
		// The full-string checks pick the shape by how many single characters sit between the
		// arrow and the slash (none, one or two); only then is the matching pattern run with find
		// to extract its groups.
		if ( stringRepn.matches("\\s*[^ ]\\s+[-][>]\\s+[/]\\s+[^ ]+\\s+[_]\\s[^ ]+\\s*") ) {
			Matcher m = deletionPattern.matcher(stringRepn);
			m.find();
			String x = m.group(1);
			int xCode = enc.char2PhoneId( x.charAt(0) );
			PhonemeEqClass c1 = new PhonemeEqClass(m.group(2));
			int c1Code = enc.getEqClassIndex( c1 );
			PhonemeEqClass c2 = new PhonemeEqClass(m.group(3));
			int c2Code = enc.getEqClassIndex( c2 );
			
			// A -1 from either lookup is treated as unknown input and becomes a RuntimeException
			// that carries the whole string.
			if ( xCode == -1 || c1Code == -1 || c2Code == -1 ) {
				throw new RuntimeException("Parsing error: " + stringRepn);
			}
			
			return new Edit( enc, c1Code, xCode, c2Code );
		}
		
		else if ( stringRepn.matches("\\s*[^ ]\\s+[-][>]\\s+[^ ]\\s+[/]\\s+[^ ]+\\s+[_]\\s[^ ]+\\s*") ) {
			Matcher m = substitutionPattern.matcher(stringRepn);
			m.find();
			String x = m.group(1);
			int xCode = enc.char2PhoneId( x.charAt(0) );
			String y = m.group(2);
			int yCode = enc.char2PhoneId( y.charAt(0) );
			PhonemeEqClass c1 = new PhonemeEqClass(m.group(3));
			int c1Code = enc.getEqClassIndex( c1 );
			PhonemeEqClass c2 = new PhonemeEqClass(m.group(4));
			int c2Code = enc.getEqClassIndex( c2 );
			
			if ( xCode == -1 || yCode == -1 || c1Code == -1 || c2Code == -1 ) {
				throw new RuntimeException("Parsing error: " + stringRepn);
			}
			
			return new Edit( enc, c1Code, xCode, c2Code, yCode );
		}
		
		else if ( stringRepn.matches("\\s*[^ ]\\s+[-][>]\\s+[^ ]\\s+[^ ]\\s+[/]\\s+[^ ]+\\s+[_]\\s[^ ]+\\s*") ) {
			Matcher m = fissionPattern.matcher(stringRepn);
			m.find();
			String x = m.group(1);
			int xCode = enc.char2PhoneId( x.charAt(0) );
			String y = m.group(2);
			int yCode = enc.char2PhoneId( y.charAt(0) );
			String z = m.group(3);
			int zCode = enc.char2PhoneId( z.charAt(0) );
			PhonemeEqClass c1 = new PhonemeEqClass(m.group(4));
			int c1Code = enc.getEqClassIndex( c1 );
			PhonemeEqClass c2 = new PhonemeEqClass(m.group(5));
			int c2Code = enc.getEqClassIndex( c2 );
			
			if ( xCode == -1 || yCode == -1 || zCode == -1 || c1Code == -1 || c2Code == -1 ) {
				throw new RuntimeException("Parsing error: " + stringRepn);
			}
			
			return new Edit( enc, c1Code, xCode, c2Code, yCode, zCode );
		}			
				
		else {
			// Any string of none of the three shapes throws, including the context-free form from
			// contextFreeToString.
			throw new RuntimeException("Parsing exception: " + stringRepn);
		}

	}
	
	/**
	 * A null list gives an empty string; printed edits are separated by "; ".
	 */
	public static String printEdits( List<Edit> edits ) {
		if ( edits == null ) {
			return "";
		}
			
		StringBuilder builder = new StringBuilder();
		
		// j counts the edits actually printed, so the separator goes only between printed edits
		// and never before the first or around skipped self-substitutions.
		int j = 0;
		for ( int i = 0; i < edits.size(); i++ ) {
			Edit edit = edits.get(i);
			if ( edit.isSelfSubstitution() ) {
				// Don't print
			} else {
				if ( j != 0 ) {
					builder.append("; ");
				}
				j++;	
				builder.append( edit.toString() );
			}
		}
		
		return builder.toString();
	}
	
}
