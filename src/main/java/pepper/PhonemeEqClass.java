/*
 * Holds an immutable, ordered list of feature values that describes a class of phonemes, parsed
 * from a hyphen-joined string, and reads single features from it by position. The list must
 * contain "vowel" or "consonant". That tag decides which PhonemeFeatureTypes apply, and each type
 * names the list position that holds its value. Equality, hashing and the cached string form all
 * come from the list.
 */
package pepper;

import fig.basic.StrUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// Represents a set of characters which share the same features.
// For example, vowels, consonants, velars, labials, etc.
public class PhonemeEqClass implements Serializable
{
	private static final long serialVersionUID = 1L;
	// Describes the set of phoneme which share features, separated by a "-".
	private List<String> description;
	private static final String delimiter = "-";
	private static final String NA = "NA";
	/**
	 * The list is copied and wrapped as unmodifiable, so later changes to rep cannot alter
	 * equality or the hash.
	 */
	public PhonemeEqClass(List<String> rep) {
		description = new ArrayList<String>();
		description.addAll(rep);
		description = Collections.unmodifiableList(description);
	}
	public PhonemeEqClass(String stringRep) {
		this(Arrays.asList(stringRep.split(delimiter)));
	}
	public List<String> getDescription() {
		return description;
	}
	
	/**
	 * Vowel and consonant features reuse positions 0 to 2. forVowels tells them apart, and
	 * getFeature rejects a type of the wrong kind.
	 */
	public static enum PhonemeFeatureTypes {
		PLACE(0,false),
		MANNER(1,false),
		PHONATION(2,false),
		NASALNESS(3,false),
		LATERALNESS(4,false),
		ROUNDEDNESS(0,true),
		BACKNESS(1,true),
		HEIGHT(2,true),
		LABIALIZATION(6,false),
		ASPIRATION(7,false);
		public final int indexInFile;
		public final boolean forVowels;
		PhonemeFeatureTypes(int i, boolean v) { indexInFile = i; forVowels = v; }
	}
	
	public boolean isVowel() {
		if(getDescription().contains("vowel"))
			return true;
		else if(getDescription().contains("consonant"))
			return false;
		else
			throw new RuntimeException();
	}
	
	public String getFeature(PhonemeFeatureTypes featureType) {
		if(featureType.forVowels != isVowel())
			throw new RuntimeException("Vow/cons dont match in getFeature");
		// A description too short for the position yields "NA": ASPIRATION reads position 7, so on
		// a six-item consonant list it returns "NA".
		if(featureType.indexInFile >= getDescription().size())
			return NA;
		return getDescription().get(featureType.indexInFile);
	}
	
	/**
	 * Both lists keep enum declaration order; for vowels that is ROUNDEDNESS, BACKNESS, HEIGHT.
	 */
	public static final List<PhonemeFeatureTypes> vowelFeatureTypes = allFeatureTypes(true); 
	public static final List<PhonemeFeatureTypes> consFeatureTypes = allFeatureTypes(false);
	
	private static List<PhonemeFeatureTypes> allFeatureTypes(boolean forVowels) {
		List<PhonemeFeatureTypes> result = new ArrayList<PhonemeFeatureTypes>();
		for(PhonemeFeatureTypes pft : PhonemeFeatureTypes.values())
			if(pft.forVowels == forVowels)
				result.add(pft);
		return Collections.unmodifiableList(result);
	}

	public boolean equals(Object o) {
		if (this == o) return true;
	    if ((o == null)) return false;
	    if (!(o instanceof PhonemeEqClass)) return false;

	    PhonemeEqClass o_cast = (PhonemeEqClass) o;

	      if (description != null ? !description.equals(o_cast.description) : o_cast.description != null) return false; return true;
	}

	public int hashCode() {
	    int hashCode = (description != null ? description.hashCode() : 0); return hashCode;
  }
	/**
	 * Built on first use. Reusing it stays correct because description cannot change after
	 * construction.
	 */
	private String stringRep = null;
    public String toString()
    {
        if(stringRep == null) stringRep = StrUtils.join(description, delimiter);
        return stringRep;
    }
}
