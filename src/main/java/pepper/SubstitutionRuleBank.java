/*
 * Generates substitution rules over a fixed 26-letter alphabet and applies them to feature vectors
 * whose keys are three-character strings: left context, middle letter, right context. A rule from
 * x to y inside a natural class such as consonants rescales every key of the form CxC and CyC,
 * moving mass from the x environment to the y environment. applyMult does the rescaling on a copy,
 * so the input vector is left unchanged.
 */
package pepper;

import java.util.ArrayList;
import java.util.List;

public class SubstitutionRuleBank implements RuleBank {
	private static final Character[] consonantsArray = new Character[] {'b', 'c', 'd', 'f', 'g', 'h', 'j', 'k', 'l', 'm', 'n', 'p', 'q', 'r', 's', 't', 'v', 'w', 'x', 'y', 'z'};
	private static final Character[] vowelsArray = new Character[] {'a', 'e', 'i', 'o', 'u'};
	private static List<Character> letter = null;
	public static List<Character> getAlphabet() {
		if(SubstitutionRuleBank.letter != null) return SubstitutionRuleBank.letter;
		List<Character> letter = charArray2List(consonantsArray);
		letter.addAll(charArray2List(vowelsArray));
		return letter;
	}
	
	private static NaturalClass consonants = null;
	public static NaturalClass getConsonants() {
		if(consonants != null) return consonants;
		consonants = new NaturalClass("C", charArray2List(consonantsArray));
		return consonants;
	}
	
	private static NaturalClass vowels = null;
	public static NaturalClass getVowels() {
		if(vowels != null) return vowels;
		vowels = new NaturalClass("V", charArray2List(vowelsArray));
		return vowels;
	}

	
	public static List<Character> charArray2List(Character[] array) {
		List<Character> result = new ArrayList<Character>();
		for(char c : array)
			result.add(c);
		return result;
	} 

	/**
	 * Each ordered pair of distinct letters gets one vowel-context rule and one consonant-context
	 * rule: 26 × 25 = 650 pairs, which gives 1300 rules.
	 */
	public List<Rule> getRules() {
		List<Rule> result = new ArrayList<Rule>();
		for(char c1 : getAlphabet()) {
			for(char c2 : getAlphabet()) {
				if(c1 != c2) {
					result.add(new SubstitutionRule(getVowels(), getVowels(), c1, c2));
					result.add(new SubstitutionRule(getConsonants(), getConsonants(), c1, c2));
				}
			}
		}
		return result;
	}
	
	public static class SubstitutionRule implements Rule {
		/**
		 * The fraction of the initial-environment mass that applyRule leaves in place.
		 */
		public static final double epsilon = 1e-1;
		private NaturalClass c1;
		private NaturalClass c2;
		private Character initialChar;
		private Character finalChar;
		public SubstitutionRule(NaturalClass c1, NaturalClass c2, Character initialChar, Character finalChar) {
			this.c1 = c1;
			this.c2 = c2;
			this.initialChar = initialChar;
			this.finalChar = finalChar;
		}
		public String toString() {
			return c1.toString() + initialChar + c2.toString() + " -> " + c1.toString() + finalChar + c2.toString();
		}
		/**
		 * Reconstructs the masses before the rule and scales by their reciprocals. Continuing the
		 * main example, I = 0.1 and F = 0.9001 give old masses of 1 and 0.0001 and an alpha of
		 * 9000, so sbs returns to 0.0001 and sas to 1, up to rounding.
		 */
		public FeatureVector applyInverse(FeatureVector fv) {
			double initMass = getMass(false, fv);
			double finalMass = getMass(true, fv);
			
			// Recover the masses before the rule was applied
			double oldInitMass = initMass / epsilon;
			double oldFinalMass = finalMass - (1-epsilon) * oldInitMass;
			if(oldFinalMass == 0) return null;
			double alpha = (1-epsilon)*oldInitMass / oldFinalMass;
			return applyMult(fv, 1 / (1 + alpha), 1/epsilon, c1, c2, initialChar, finalChar); 
		}
		public FeatureVector applyRule(FeatureVector fv) {
			// Moves all but epsilon of the initial-environment mass to the final environment
			double initMass = getMass(false, fv);
			double finalMass = getMass(true, fv);
			// With no final-environment mass, alpha would divide by zero, so the rule returns null
			// instead.
			if(finalMass == 0) return null;
			double alpha = (1-epsilon) * initMass / finalMass;
			return applyMult(fv, 1 + alpha, epsilon, c1, c2, initialChar, finalChar);
		}
		/**
		 * Sums the value of every context pair; the consonant class, for example, gives 21 × 21 =
		 * 441 keys.
		 */
		private double getMass(boolean useFinalEnv, FeatureVector fv) {
			double mass = 0;
			for(char nce1 : c1.getElements()) {
				for(char nce2 : c2.getElements()) {
					String key = null;
					if(useFinalEnv) 
						key = "" + nce1 + finalChar + nce2;
					else
						key = "" + nce1 + initialChar + nce2;
					mass += fv.getValue(key);
				}
			}
			return mass;
		}
	}
	
	/**
	 * applyRule halves the final environment and doubles the initial one, and applyInverse does
	 * the reverse. The scaling fields are static and shared by all instances. Input must be a
	 * SparseFeatureVector, or the cast throws.
	 */
	public static class BrokenSubstitutionRule implements Rule {
		public static double scaling = 2;
		public static double inverseScaling = 0.5;
		private NaturalClass c1;
		private NaturalClass c2;
		private Character initialChar;
		private Character finalChar;
		public BrokenSubstitutionRule(NaturalClass c1, NaturalClass c2, Character initialChar, Character finalChar) {
			this.c1 = c1;
			this.c2 = c2;
			this.initialChar = initialChar;
			this.finalChar = finalChar;
		}
		public FeatureVector applyInverse(FeatureVector fv) {
			return applyMult((SparseFeatureVector)fv, scaling, inverseScaling, c1, c2, initialChar, finalChar);
		}
		public FeatureVector applyRule(FeatureVector fv) {
			return applyMult((SparseFeatureVector)fv, inverseScaling, scaling, c1, c2, initialChar, finalChar);
		}
		public String toString() {
			return c1.toString() + initialChar + c2.toString() + " -> " + c1.toString() + finalChar + c2.toString();
		}
	}
	
	private static FeatureVector applyMult(FeatureVector fv, double scalingOnFinalEnv, double scalingOnInitEnv, NaturalClass c1, NaturalClass c2, Character initialChar, Character finalChar) {

		SparseFeatureVector result = new SparseFeatureVector(fv);
		for(char nce1 : c1.getElements()) {
			for(char nce2 : c2.getElements()) {
				String initialEnv = "" + nce1 + initialChar + nce2;
				double currentValue = fv.getValue(initialEnv);
				// Zero entries are skipped, so no new keys are created. Values are read from the
				// original fv, so each key is scaled only once.
				if(currentValue != 0) {
					result.setValue(initialEnv, currentValue * scalingOnInitEnv);
				}
				String finalEnv = "" + nce1 + finalChar + nce2;
				currentValue = fv.getValue(finalEnv);
				if(currentValue != 0) {
					result.setValue(finalEnv, currentValue * scalingOnFinalEnv);
				}	
			}
		}
		return result;
	}
	
	public static void main(String[] args) {
		SparseFeatureVector fv = new SparseFeatureVector();
		fv.setValue("sas",1.);
		fv.setValue("sbs",0.0001);
		Rule r = new SubstitutionRule(getConsonants(), getConsonants(), 'a', 'b');
		FeatureVector fv2 = r.applyRule(fv);
		System.out.println(fv);
		System.out.println(fv2);
	}
}
