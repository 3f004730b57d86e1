/*
 * Parses whitespace-separated pedigree lines into a pedigree, gender and affection maps and
 * genotypes. Each line has six integer columns (family, individual, father, mother, sex,
 * affection) followed by allele tokens. read hands each line's values, in column order, to a fresh
 * CreateIndividual obtained from one shared CreatePedigree, which writes into collections that the
 * getters expose. checkConsistent runs a breadth-first walk over parent and child links and
 * rejects an individual whose two parents' recorded genders are not one male and one female.
 */
package pedi.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.StringTokenizer;

import pedi.Genotypes;
import pedi.Individual;
import pedi.Pedigree;
import pedi.SimplePedigree;

public class PedigreeFileReader {
	/**
	 * These return the listener's live collections, so they show every line read so far by this
	 * reader.
	 */
	public Pedigree getPedigree() { return listener.pedigree; }
	public Genotypes getGenotypes() { return listener.genotypes; }
	public Map<Individual, Integer> getGenders() { return listener.genders; }
	
	public static class CreatePedigree implements PedigreeListener {
		private SimplePedigree pedigree = new SimplePedigree();
		private Map<Individual,Integer> genders = new HashMap<Individual,Integer>();
		private Map<Individual,Integer> affection = new HashMap<Individual,Integer>();
		/**
		 * A later line with the same family and individual numbers overwrites the earlier line
		 * number.
		 */
		private final Map<Individual,Integer> lineNumbers = new HashMap<Individual,Integer>();
		private final Genotypes genotypes = new Genotypes();
		
		public IndividualListener getIndividualListener(int lineNumber) {
			return new CreateIndividual(lineNumber);
		}
		
		/**
		 * Holds the state of one line; addFamilyName must run before addName, and addName before
		 * the parent, gender, disease and genotype calls, because each of them builds the
		 * individual from currentFamilyName and currentName.
		 */
		public class CreateIndividual implements IndividualListener {
			int line;
			int currentFamilyName;
			int currentName;
			public CreateIndividual(int lineNumber) {
				this.line = lineNumber;
			}
			public void addFamilyName(Integer familyName) {
				currentFamilyName = familyName;
			}
			public void addName(Integer name) {
				currentName = name;
				pedigree.add(getIndividual(name));
				lineNumbers.put(getIndividual(name), line);
			}
			/**
			 * Builds a new Individual on every call, so the map keys and relations rely on
			 * Individual equality rather than object identity.
			 */
			public Individual getIndividual(int individualNumber) {
				return new Individual(""+individualNumber, ""+currentFamilyName);
			}
			public void addFather(Integer father) {
				if (father == 0) { 
					return;
				}
				// relation from father to child is type 0
				pedigree.addRelation(getIndividual(father), getIndividual(currentName), 0);
			}
			
			public void addMother(Integer mother) {
				// if mother is 0 then does not have mother
				if (mother == 0) { 
					return; 
				}
				// relation from mother to child is type 1
				pedigree.addRelation(getIndividual(mother), getIndividual(currentName), 1);
			}
			/**
			 * 0 means unknown and is not stored; any value other than 0, 1 or 2 throws.
			 */
			public void addGender(Integer gender) {
				if (gender == 0) 
					// ignore 
					;
				else if (gender == 1 || gender == 2) 
					genders.put(getIndividual(currentName), gender); 
				else 
					throw new RuntimeException();
			}
			public void addDisease(Integer disease) {
				if (disease == 0) 
					// ignore 
					;
				else if (disease == 1 || disease == 2) 
					affection.put(getIndividual(currentName), disease); 
				else 
					throw new RuntimeException();
			}
			/**
			 * Called even when the line has no allele columns, in which case the list is empty.
			 */
			public void processGenotype(ArrayList<Integer> alleles) {
				genotypes.putBiAllelicDiploidGenotype(getIndividual(currentName), alleles);
			}
		}
	}
	public static interface IndividualListener {
		public void addFamilyName(Integer familyName);
		public void addName(Integer name);
		public void addFather(Integer father);
		public void addMother(Integer mother);
		public void addGender(Integer gender);
		public void addDisease(Integer disease);
		public void processGenotype(ArrayList<Integer> alleles);
	}
	public static interface PedigreeListener {
		IndividualListener getIndividualListener(int line);
	}
	
	/**
	 * Shared by every call to read, so reading a second file adds to the same pedigree and maps.
	 */
	private final CreatePedigree listener = new CreatePedigree();
	
	public void read(File f) {
		read(f.getPath());
	}
	
	public void read(String file) {
		//example file name: file = "./src-pedi/pedi/io/ped1.ped";
		
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line = "";
			//once br buffer is completely empty, that means there are no more lines
			StringTokenizer st = null;
			int lineNumber = 0;
			int tokenNumber = 0;
			while((line = br.readLine()) != null) { // reading a line in.
				lineNumber++;
				// The token count drives which column a token fills and also feeds the
				// allele-parity check after the line.
				tokenNumber = 0;
				//reset token number for every line
				st = new StringTokenizer(line);
				// A new list for each line, so alleles never carry over between individuals.
				ArrayList<Integer> alleles = new ArrayList<Integer>(100);
				//initial capacity of 100
				IndividualListener indiv = listener.getIndividualListener(lineNumber);
				while(st.hasMoreTokens()) { // read the tokens of the line.
					tokenNumber++;
					//increment token number for EVERY TOKEN
					String t = st.nextToken();
					//the first six tokens describe the individual
					if (tokenNumber <= 6) { 
						Integer number = null;
						try {
							// A parse failure prints a column-specific message and is rethrown,
							// which stops the whole read.
							number = new Integer(t);
						} catch(NumberFormatException e) {
							if (tokenNumber == 1) {
								System.out.println("Family at line number " + lineNumber + " is not an integer: " + e);
							} else if (tokenNumber == 2) {
								System.out.println("Individual at line number " + lineNumber + " is not an integer: " + e);
							} else if (tokenNumber == 3) {
								System.out.println("Father at line number " + lineNumber + " is not an integer: " + e);
							} else if (tokenNumber == 4) {
								System.out.println("Mother at line number " + lineNumber + " is not an integer: " + e);
							} else if (tokenNumber == 5) {
								System.out.println("Sex at line number " + lineNumber + " is not an integer: " + e);
							} else if (tokenNumber == 6) {
								System.out.println("Affection at line number " + lineNumber + " is not an integer: " + e);
							}
							throw new RuntimeException(e);
						}
						// in this if block, we know its an int
						if (tokenNumber == 5 && number != 0 && number != 1 && number != 2) { 
							System.out.println("Sex at line number " + lineNumber + " is not an allowed integer.");
							throw new RuntimeException();
						} if (tokenNumber == 6 && number != 0 && number != 1 && number != 2) { 
							System.out.println("Affection at line number " + lineNumber + " is not an allowed integer.");
							throw new RuntimeException();
						} 
						if (tokenNumber == 1) { 
							indiv.addFamilyName(number);
						}
						if (tokenNumber == 2) { 
							indiv.addName(number);
						}
						if (tokenNumber == 3) { 
							indiv.addFather(number);
						}
						if (tokenNumber == 4) { 
							indiv.addMother(number);
						}
						if (tokenNumber == 5) { 
							indiv.addGender(number);
						}
						if (tokenNumber == 6) { 
							indiv.addDisease(number);
						}
						
					} 
					//remaining tokens are alleles
					if(tokenNumber > 6) {

						Integer allele = null;
						try {
							allele = new Integer(t);
						} catch(NumberFormatException e) {
							System.out.println("Individual at line number " + lineNumber + " is not an integer: " + e);
							throw new RuntimeException(e);
						}
						alleles.add(allele);
					}
				}
				// loop until no more tokens
				if (tokenNumber >= 6 && tokenNumber % 2 == 1) { 
					System.out.println("Line number " + lineNumber + " does not have an even number of alleles.");
					throw new RuntimeException();
				}
				// Blank and one-token lines are skipped. Without this check, processGenotype would
				// run for an individual whose name was never set.
				if (tokenNumber >= 2) {
					indiv.processGenotype(alleles);
				}
			}
			//when buffer is done reading, end
		} catch (Exception e) { 
			// Wraps every failure, including the validation RuntimeExceptions above, so callers
			// always see a RuntimeException.
			throw new RuntimeException(e); 
		}
	}
	// do a breadth-first search to guarantee consistency expected formats
	public static void checkConsistent(SimplePedigree pedigree, Map<Individual,Integer> genders,Map<Individual,Integer> lineNumbers)
	{
		// Inverts the parent links. Individuals with a missing parent are filed under a null key,
		// which the walk below never looks up, since it only dequeues non-null individuals.
		Map<Individual,ArrayList<Individual>> children = new HashMap<Individual,ArrayList<Individual>>();
		for (Individual indiv : pedigree.individuals()) {
			Individual[] parents = new Individual[2];
			for (int i = 0; i < 2; i++) {
    	        parents[i] = pedigree.parent(indiv, i);
    	        ArrayList<Individual> childList = children.get(parents[i]);
    	        if (childList == null) children.put(parents[i], childList = new ArrayList<Individual>());
    	        childList.add(indiv);
			}
		}

		Set<Individual> visited = new HashSet<Individual>();
		Queue<Individual> q = new LinkedList<Individual>();
        // Starts from whichever individual the collection yields first; an empty pedigree makes
        // this index fail.
        Object[] pia = pedigree.individuals().toArray();
        q.add((Individual) pia[0]);

        while (!q.isEmpty()) {
        	Individual indiv = q.remove();
        	// Marking happens on removal, not when an individual is queued, so an individual may
        	// be queued and checked more than once, with the same result each time.
        	visited.add(indiv);
        	Individual[] parents = new Individual[2];
        	int	sum_genders = 0;
        	boolean unknownGender = false;
        	for (int i = 0; i < 2; i++) {
        		parents[i] = pedigree.parent(indiv, i);
        		if (parents[i] != null) {
        			if (!visited.contains(parents[i])) q.add(parents[i]);
        			Integer g = genders.get(parents[i]);
        			if (g == null) unknownGender = true; else sum_genders += g;
        		}
        	}
        	// Gender 1 plus 2 gives 3, and no parents gives 0. Two fathers (1+1=2), two mothers
        	// (2+2=4) or a single parent of known gender (1 or 2) all throw. If any parent's
        	// gender is unknown, the check is skipped.
        	if (!unknownGender && sum_genders != 3 && sum_genders != 0) {
        		System.out.println("ERROR: individual " + indiv + " at line " + lineNumbers.get(indiv) + " does not have male and female parent.");
        		throw new RuntimeException();
        	}
        	ArrayList<Individual> childList = children.get(indiv);
        	if (childList != null) {
        		for (Individual c : childList) 
        			if (!visited.contains(c)) q.add(c);
        	}
        }
        
        boolean visitedAll = true;
		for (Individual indiv : pedigree.individuals()) {
	    	if (!visited.contains(indiv)) {
	    		visitedAll = false;
	    	}
		}
	}
	
	/**
	 * Resolves the relative path against the working directory and prints the parsed individuals.
	 */
	public static void main(String[] args) {
		PedigreeFileReader reader = new PedigreeFileReader();
		reader.read("./src-pedi/pedi/io/ped1.ped");
		System.out.println(reader.getPedigree().individuals());
	}
}
