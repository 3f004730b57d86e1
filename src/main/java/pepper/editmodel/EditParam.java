/*
 * Holds weights for context-dependent edits of one phoneme x between a left equivalence class c1
 * and a right class c2: deletion, substitution by y, and fission into two symbols, one of which
 * must be x (an insertion before or after it). Instances come from the constructor, an
 * Initializer, a parsed file or the test factories, and every transform (normalize,
 * removeTransitionsToBoundary, mix, pruneLowProb) builds fresh arrays and a new EditParam rather
 * than changing this one. Once normalized, the weights of all edits of x in a context form a
 * distribution, which generate samples by walking cumulative sums. RejectionSampler chains two
 * generate calls to draw a middle string conditioned on a fixed end result.
 */
package pepper.editmodel;

import fig.basic.Pair;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import nuts.io.IO;
import nuts.lang.StringUtils;
import nuts.math.Indicator;
import nuts.math.MCIntegrator;
import nuts.math.Sampler;
import nuts.util.Counter;

import pepper.Edit;
import pepper.Encodings;

/**
	Representation of the parameters governing an edit distribution.
*/    
@SuppressWarnings("unchecked")
public class EditParam implements Serializable {

	private static final long serialVersionUID = 2L;

	/** The encodings of the underlying alphabet. */
	private final Encodings enc;
	
	/** deletionCosts[i][x][j] is the weigth of applying edit (i, x, j, [del]),
	which encodes the deletion of x in the context [i, j].			 */
	private double[][][] deletionCosts;
	
	/** substitutionCosts[i][x][j][y] is the weigth of applying edit (i, x, j, y , [sub]),
	which encodes the substitution of x with y in the context [i, j].			 */
	private double[][][][] substitutionCosts;
	
	/** leftInsertionCosts[i][x][j][y] is the weigth of applying edit (i, x, j, y x), which encodes
	the insertion of y before x in the context [i, j].	*/
	private double[][][][] leftInsertionCosts;
	
	/** rightInsertionCosts[i][x][j][z] is the weigth of applying edit (i, x, j, x z), which encodes
	the insertion of z after x in the context [i, j].	*/
	private double[][][][] rightInsertionCosts;
	
	/* The following two datastructures are used to have fast access
	to the transitions that need to be considered.
	Namely, since many transitions have weight zero,
	we remember for each (i,x,j) the list of pairs (y,z) for which
		fissionCost(i, x, j, y, z) > 0.
	The same is true of substitutionSuccessors; we record, for each (i,x,j),
	the list of phonemes y for which substitutionCost(i, x, j, y) > 0.
	*/
	private List<Integer>[][][] substitutionSuccessors;
	private List<Pair<Integer,Integer>>[][][] fissionSuccessors;
	
	public Encodings getEncodings() { return enc; }
	/**
	 * All tables use NC() for both context indices and alpha() for every phoneme index, so any
	 * array passed in must have exactly these sizes or indexing will fail.
	 */
	private int NC() { return enc.getNumberOfEqClasses(); }
	private int alpha() { return enc.getNumberOfPhonemes(); }

	/**
		@param fissionCosts
		fissionCosts[c1][x][c2][y][z] is the weigth of rewriting x as y z
		in the context [c1, c2]; either y or z must be equal to x.
	*/
	public EditParam(Encodings encodings, double[][][] deletionCosts, double[][][][] substitutionCosts, double[][][][][] fissionCosts) {
		// The deletion and substitution arrays are kept by reference, while the five-dimensional
		// fission array is only read to build the two insertion tables and the successor lists and
		// is not stored.
		this.enc = encodings;
		this.deletionCosts = deletionCosts;
		this.substitutionCosts = substitutionCosts;
		// insertions validates the fission array, so a fission that keeps neither output equal to
		// x throws here before any field derived from it is used.
		this.rightInsertionCosts = insertions(fissionCosts, true);
		this.leftInsertionCosts = insertions(fissionCosts, false);
		// Successor lists are built once from the arrays given here; nothing later rebuilds them,
		// which is why every transform constructs a new instance instead of editing arrays in
		// place.
		computeSuccessors(deletionCosts, substitutionCosts, fissionCosts);
	}
	
	/**
	 * Folds fission weights into a four-dimensional table keyed by the inserted symbol: for right
	 * insertion the entry is fission (x, z) stored at index z, for left insertion fission (y, x)
	 * stored at index y. For each output index only one (y, z) pair matches, so nothing is
	 * overwritten. A fission (x, x) lands in both tables.
	 */
	private double[][][][] insertions(double[][][][][] fissionCosts, boolean isRightInsertion) {
		int NC = enc.getNumberOfEqClasses();
		int alpha = enc.getNumberOfPhonemes();
		double[][][][] result = new double[NC][alpha][NC][alpha];
		for (int c1 = 0; c1 < NC(); ++c1) {
			for (int x = 0; x < alpha(); ++x) {
				for (int c2 = 0; c2 < NC(); ++c2) {
					for (int y = 0; y < alpha; ++y) {
						for (int z = 0; z < alpha; ++z) {
							// Any nonzero fission where neither y nor z equals x cannot be
							// represented by the insertion tables, so it is rejected rather than
							// silently dropped.
							if (x != y && x != z && fissionCosts[c1][x][c2][y][z] != 0) {
								throw new RuntimeException("Bad fission: "+new Edit(enc, c1, x,c2, y,z)+
									" : "+fissionCosts[c1][x][c2][y][z]);
							}
							if (isRightInsertion) {
								if (x == y) {
									result[c1][x][c2][z] = fissionCosts[c1][x][c2][y][z];
								}
							} else {
								if (x == z) {
									result[c1][x][c2][y] = fissionCosts[c1][x][c2][y][z];
								}
							}
						}
					}
				}
			}
		}
		// Zero fissions with x different from both outputs are skipped, so the result holds only
		// the x-preserving part of the input.
		return result;
	}
	
	/**
		The Initializer pattern is used below.
		The intent is to avoid repeating code by allowing the subclasses
		of Initializer to write values in "matrices" that are not yet defined,
		by allowing them to call set(Edit, value) for every edit they want, and this
		way we can write what has to be written in all the arrays in one shot
		at the end of the processing.
	*/
	public static EditParam createEditParam(Encodings enc, Initializer initializer) {
		// Arrays are allocated here and written into the initializer's fields before process runs,
		// so set may only be called from inside process (or after), when the arrays exist.
		int NC = enc.getNumberOfEqClasses();
		int alpha =  enc.getNumberOfPhonemes();
		initializer.deletionCosts = new double[NC][alpha][NC];
		initializer.substitutionCosts = new double[NC][alpha][NC][alpha];
		initializer.fissionCosts = new double[NC][alpha][NC][alpha][alpha];
		// process fills the arrays by calling set; entries it never touches stay at zero.
		initializer.process();
		// The raw weights are not normalized here; callers such as uniform and mix call normalize
		// on the result.
		return new EditParam(enc, initializer.deletionCosts, initializer.substitutionCosts, initializer.fissionCosts);
	}

	/**
	 * Subclasses implement process and call set for each edit they want; reusing one instance for
	 * another createEditParam call replaces its arrays with new zeroed ones.
	 */
	public static abstract class Initializer {
		private double[][][] deletionCosts;
		private double[][][][]	substitutionCosts;
		private double[][][][][] fissionCosts;
		
		/**
		 * Writes the value into whichever array matches the edit's kind; an edit of none of the
		 * three kinds changes nothing. A later set on the same edit overwrites the earlier value.
		 */
		public final void set(Edit e, double value) {
			if (e.isDeletion())
				deletionCosts[e.c1][e.x][e.c2] = value;
			if (e.isSubstitution())
				substitutionCosts[e.c1][e.x][e.c2][e.y] = value;
			if (e.isFission())
				fissionCosts[e.c1][e.x][e.c2][e.y][e.z] = value;
		}
		
		/**
		 * Called exactly once by createEditParam after the arrays are allocated.
		 */
		public abstract void process();
	}	


	/**
		The normalized edit parameters where every deletion or substitution
		that does not produce the boundary symbol has equal weight.
	*/
	public static EditParam uniform(Encodings enc) {
		// Each admitted edit gets weight 1 and normalize then divides by the count, so in a
		// context where x has n admitted edits each one ends up at 1/n.
		final int bdry = enc.getBoundaryPhoneId();
		return createEditParam(enc,
			new Initializer() {
				public void process() {
					for (Edit e : Edit.allEdits(enc)) {
						// Edits producing the boundary symbol as y or z are left at zero, so they
						// get no weight after normalization.
						if (e.isInDelSub() && e.y != bdry & e.z != bdry) {
							set(e, 1.0);
						}
					}						
				}
			}).normalize();
	}
	
	/**
		Returns the normalized mixture pi * p1 + (1 - pi) * p2.
	*/
	public static EditParam mix(EditParam p1, EditParam p2, double pi) {
		// Takes the union of the two supports, sets each edit to the pi-weighted average of its
		// two weights and then normalizes; edits absent from both stay zero.
		return createEditParam(p1.getEncodings(), new Initializer() {
			public void process() {
				// A set removes duplicates, so an edit present in both inputs is written only
				// once.
				Set<Edit> support = new HashSet<>();
				support.addAll(p1.toCounter().keySet());
				support.addAll(p2.toCounter().keySet());
				for (Edit e : support)
					set(e, mix(e, p1, p2, pi));
			}
			// For example pi = 0.25 with weights 0.4 in p1 and 0.8 in p2 gives 0.25*0.4 + 0.75*0.8
			// = 0.7 before normalization; the range assertion only runs when assertions are
			// enabled.
			private double mix(Edit e, EditParam p1, EditParam p2, double pi) {
				assert (pi >= 0 && pi <= 1);
				double w1 = p1.cost(e);
				double w2 = p2.cost(e);
				return pi * w1 + (1 - pi) * w2;
			}
		}).normalize();
	}

	/**
	 * For every (c1, x, c2) records the y with positive substitution weight and the (y, z) pairs
	 * with positive fission weight, in increasing y and then z order, so callers can iterate only
	 * over edits that can occur.
	 */
	private void computeSuccessors(double[][][] deletionCosts, double[][][][] substitutionCosts, double[][][][][] fissionCosts) {
		substitutionSuccessors = new List[NC()][alpha()][NC()];
		fissionSuccessors = new List[NC()][alpha()][NC()];
		for (int c1 = 0; c1 < NC(); ++c1) {
			for (int x = 0; x < alpha(); ++x) {
				for (int c2 = 0; c2 < NC(); ++c2) {
					// Each context gets its own list, even when empty, so the successor lookups
					// never return null for a valid index.
					List<Integer> currentSubstitutionSuccessors = new ArrayList<Integer>();
					List<Pair<Integer,Integer>> currentFissionSuccessors = new ArrayList<Pair<Integer,Integer>>();
					substitutionSuccessors[c1][x][c2] = currentSubstitutionSuccessors;
					fissionSuccessors[c1][x][c2] = currentFissionSuccessors;
					for (int y = 0; y < alpha(); ++y) {
						if (substitutionCosts[c1][x][c2][y] > 0) {
							currentSubstitutionSuccessors.add(y);
						}
						for (int z = 0; z < alpha(); ++z) {
							// Fission weights are read from the array given to the constructor,
							// which at this point has already passed the check in insertions.
							if (fissionCosts[c1][x][c2][y][z] > 0) {
								currentFissionSuccessors.add(new Pair<Integer, Integer>(y, z));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the stored weight directly; indices are the encoding's class and phoneme ids, not
	 * characters.
	 */
	public double deletionCost(int c1, int x, int c2) { return deletionCosts[c1][x][c2]; }
	
	/**
	 * With only the int overload, a call with char arguments would widen each character code to
	 * int and index the arrays with it; this overload catches such calls and throws.
	 */
	public double deletionCost(char c1, char x, char c2) {
		throw new RuntimeException("Dangerous overloading: use deletionCostFromCharacters instead.");
	}
	
	/**
	 * Converts each character through the encoding first: context characters to class ids, the
	 * edited character to a phoneme id.
	 */
	public double deletionCostFromCharacters(char c1, char x, char c2) {
		return deletionCost(enc.char2EqClassId(c1), enc.char2PhoneId(x), enc.char2EqClassId(c2));
	}
	
	public double substitutionCost(int c1, int x, int c2, int y) {
		return substitutionCosts[c1][x][c2][y];
	}
	
	public double substitutionCost(char c1, char x, char c2, char y) {
		throw new RuntimeException("Dangerous overloading: use substitutionCostFromCharacters instead.");
	}
	
	/**
	 * Both x and y are converted to phoneme ids, and the two context characters to class ids.
	 */
	public double substitutionCostFromCharacters(char c1, char x, char c2, char y) {
		return substitutionCost(enc.char2EqClassId(c1), enc.char2PhoneId(x), enc.char2EqClassId(c2), enc.char2PhoneId(y));
	}
	
	
	
	/**
	 * Recovers the fission weight from the insertion tables: a result (x, z) is a right insertion
	 * of z, a result (y, x) a left insertion of y. When x == y == z the right-insertion table
	 * answers, and insertions wrote the same weight to both tables.
	 */
	public double fissionCost(int c1, int x, int c2, int y, int z) {
		// A fission rewrites x as (x, z) or as (y, x); any other fission has weight zero
		if (x == y || x == z) {
			if (x == y) {
				// This was an insertion on the right of x
				return rightInsertionCosts[c1][x][c2][z]; 
			} else {
				return leftInsertionCosts[c1][x][c2][y];
			}
		}
		return 0;
	}

	public double fissionCost(char c1, char x, char c2, char y, char z) {
		throw new RuntimeException("Dangerous overloading: use fissionCostFromCharacters instead.");
	}
	
	public double fissionCostFromCharacters(char c1, char x, char c2, char y, char z) {
		return fissionCost(enc.char2EqClassId(c1), enc.char2PhoneId(x), enc.char2EqClassId(c2), enc.char2PhoneId(y), enc.char2PhoneId(z));
	}
	
	/** Returns a list of the phonemes 'y' such that the weight of a substitution of x
	by y in the context [c1,c2] is non-zero. */
	public List<Integer> substitutionSuccessors(int c1, int x, int c2) {
		// The stored list itself is returned, so changes made by a caller alter later lookups and
		// toCounter for this instance.
		return substitutionSuccessors[c1][x][c2];
	} 
	
	/**
	 * Returns the stored list of (y, z) pairs with positive fission weight, with the same sharing
	 * as substitutionSuccessors.
	 */
	public List<Pair<Integer, Integer>> fissionSuccessors(int c1, int x, int c2) {
		return fissionSuccessors[c1][x][c2];
	} 

	
	/**
	 * Picks one of the toy parameter sets by number (1 to 7, anything else throws); sets 6 and 7
	 * are called with fixed weights.
	 */
	public static EditParam getSanityCheck(int i) {
		EditParam result;
		if (i == 1) {
			result = getSanityCheck1();
		} else if (i == 2) {
			result = getSanityCheck2();
		} else if (i == 3) {
			result = getSanityCheck3();
		} else if (i == 4) {
			result = getSanityCheck4();
		} else if (i == 5) {
			result = getSanityCheck5();
		} else if (i == 6) {
			result = getSanityCheck6(1./3,1./3, 1./3,1./3, 1./3,1./3);
		} else if (i == 7) {
			result = getSanityCheck7(0.2, 0.3, 0.1, 0.15, 0.05, 0.1);
		} else {
			throw new RuntimeException();
		}
		// Every set passes through removeTransitionsToBoundary, which also normalizes it, so even
		// the unnormalized sets come back normalized.
		return result.removeTransitionsToBoundary();
	}
	
	/**
	 * In every context 'a' is kept, deleted or rewritten as "ab" (right insertion of 'b'), and 'b'
	 * is kept, deleted or rewritten as "ab" (left insertion of 'a'), each with weight 1/3.
	 */
	public static EditParam getSanityCheck5() {
		Encodings enc = Encodings.toyEncodings();
		int NC = enc.getNumberOfEqClasses();
		int alpha = enc.getNumberOfPhonemes();
		double[][][] deletionCosts = new double[NC][alpha][NC];
		double[][][][] substitutionCosts = new double[NC][alpha][NC][alpha];
		double[][][][][] fissionCosts = new double[NC][alpha][NC][alpha][alpha];
		int a = enc.char2PhoneId('a');
		int b = enc.char2PhoneId('b');
		for (int c1 = 0; c1 < NC; ++c1) {
			for (int c2 = 0; c2 < NC; ++c2) {
				substitutionCosts[c1][a][c2][a] = 1./3;
				deletionCosts[c1][a][c2] = 1./3;
				// Here y equals x, so insertions stores this as a right insertion of b after a.
				fissionCosts[c1][a][c2][a][b] = 1./3;
				substitutionCosts[c1][b][c2][b] = 1./3;
				deletionCosts[c1][b][c2] = 1./3;
				// Here z equals x, so this becomes a left insertion of a before b.
				fissionCosts[c1][b][c2][a][b] = 1./3;
			}
		}
		return new EditParam(enc, deletionCosts, substitutionCosts, fissionCosts);
	}
	
	
	/**
	 * Only two substitutions get weight: 'a' to 'b' and 'b' to 'c', in every context; all other
	 * symbols have no edits here.
	 */
	public static EditParam getSanityCheck1() {
		Encodings enc = Encodings.toyEncodings();
		int NC = enc.getNumberOfEqClasses();
		int alpha = enc.getNumberOfPhonemes();
		double[][][] deletionCosts = new double[NC][alpha][NC];
		double[][][][] substitutionCosts = new double[NC][alpha][NC][alpha];
		double[][][][][] fissionCosts = new double[NC][alpha][NC][alpha][alpha];
		for (int c1 = 0; c1 < NC; ++c1) {
			for (int c2 = 0; c2 < NC; ++c2) {
				int a = enc.char2PhoneId('a');
				int b = enc.char2PhoneId('b');
				int c = enc.char2PhoneId('c');
				substitutionCosts[c1][a][c2][b] = 1;
				substitutionCosts[c1][b][c2][c] = 1;
			}
		}
		return new EditParam(enc, deletionCosts, substitutionCosts, fissionCosts);
	}
	
	

	/**
	 * Returns a normalized copy of these parameters in which no non-boundary
	 * symbol is substituted by the boundary symbol, and no fission produces
	 * the boundary symbol.
	*/	
	public EditParam removeTransitionsToBoundary() {
		// Deletions are copied unchanged; only substitutions and fissions that would output the
		// boundary symbol are removed.
		int boundarySymbolId = enc.getBoundaryPhoneId();
		double[][][] deletionCosts = new double[NC()][alpha()][NC()];
		double[][][][] substitutionCosts = new double[NC()][alpha()][NC()][alpha()];
		double[][][][][] fissionCosts = new double[NC()][alpha()][NC()][alpha()][alpha()];
		for (int c1 = 0; c1 < NC(); ++c1) {
			for (int x = 0; x < alpha(); ++x) {
				for (int c2 = 0; c2 < NC(); ++c2) {
					deletionCosts[c1][x][c2] = this.deletionCosts[c1][x][c2];
					for (int y = 0; y < alpha(); ++y) {
						// A substitution into the boundary symbol is dropped unless x is itself
						// the boundary, so the boundary's rewriting as itself survives.
						substitutionCosts[c1][x][c2][y] = ((y == boundarySymbolId && x != boundarySymbolId) ? 0 : this.substitutionCosts[c1][x][c2][y]);
						for (int z = 0; z < alpha(); ++z) {
							// Fissions are read through fissionCost, so only the x-preserving ones
							// from the insertion tables are copied, minus those producing the
							// boundary symbol on either side.
							fissionCosts[c1][x][c2][y][z] = ((y != boundarySymbolId && z != boundarySymbolId) ? fissionCost(c1, x, c2, y, z) : 0);
						}
					}				
				}
			}
		}
		// Normalizing restores a sum of 1 per context after the removed weight; for example sub
		// 0.5, a removed boundary substitution 0.25 and del 0.25 become 2/3 and 1/3.
		return new EditParam(this.enc, deletionCosts, substitutionCosts, fissionCosts).normalize();
	}
	
	/** Returns the EditParam where all the weigths have been normalized
		so that for every c1, x, c2 the sum of the weigths of the deletions,
		substitutions and fissions of x in the context [c1, c2] is 1, or 0 for
		contexts without any edit. The boundary symbol is always substituted by itself.
	 */
	public EditParam normalize() {
		// Divides every weight of x in a context by the total over deletion, all substitutions and
		// all fissions, so the weights become a distribution; for example del 1, sub 1, fission 2
		// become 0.25, 0.25 and 0.5.
		double[][][] deletionCosts = new double[NC()][alpha()][NC()];
		double[][][][] substitutionCosts = new double[NC()][alpha()][NC()][alpha()];
		double[][][][][] fissionCosts = new double[NC()][alpha()][NC()][alpha()][alpha()];
		for (int c1 = 0; c1 < NC(); ++c1) {
			for (int x = 0; x < alpha(); ++x) {
				for (int c2 = 0; c2 < NC(); ++c2) {
					// Boundary contexts ignore the input weights: the new arrays start at zero and
					// only this self-substitution is set.
					if (x == enc.getBoundaryPhoneId()) {
						// The boundary symbol is only ever rewritten as itself.
						substitutionCosts[c1][x][c2][x] = 1;
					} else {
						double sum = 0;
						sum += this.deletionCosts[c1][x][c2];
						for (int y = 0; y < alpha(); ++y) {
							sum += this.substitutionCosts[c1][x][c2][y];
							for (int z = 0; z < alpha(); ++z) {
								// Fissions are summed through fissionCost, so only the
								// x-preserving fissions count toward the total.
								sum += fissionCost(c1, x, c2, y, z);
							}
						}
						// A context with no edits stays unspecified (all zero).
						if (sum == 0)
							continue;
						// The same total divides every entry, so the ratios between edits of x in
						// this context are kept.
						deletionCosts[c1][x][c2] = this.deletionCosts[c1][x][c2] / sum;
						for (int y = 0; y < alpha(); ++y) {
							substitutionCosts[c1][x][c2][y] = this.substitutionCosts[c1][x][c2][y] / sum;
							for (int z = 0; z < alpha(); ++z) {
								fissionCosts[c1][x][c2][y][z] = fissionCost(c1, x, c2, y, z) / sum;
							}
						}
					}
				}
			}
		}			
		return new EditParam(this.enc, deletionCosts, substitutionCosts, fissionCosts);
	}

	public static EditParam getSanityCheck2() {
		// Equal weights of 1/3 for deleting, keeping and doubling 'a'.
		return getSanityCheck2(1./3, 1./3, 1./3);
	}

	/**
	 * Only 'a' gets edits, with the three given weights in every context; the weights are stored
	 * as given and not normalized here.
	 */
	public static EditParam getSanityCheck2(double del, double sub, double fis) {
		Encodings enc = Encodings.toyEncodings();
		int NC = enc.getNumberOfEqClasses();
		int alpha = enc.getNumberOfPhonemes();
		double[][][] deletionCosts = new double[NC][alpha][NC];
		double[][][][] substitutionCosts = new double[NC][alpha][NC][alpha];
		double[][][][][] fissionCosts = new double[NC][alpha][NC][alpha][alpha];
		int a = enc.char2PhoneId('a');
		for (int c1 = 0; c1 < NC; ++c1) {
			for (int c2 = 0; c2 < NC; ++c2) {
				substitutionCosts[c1][a][c2][a] = sub;
				deletionCosts[c1][a][c2] = del;
				// The fission (a, a) satisfies both x == y and x == z, so it is stored in both
				// insertion tables.
				fissionCosts[c1][a][c2][a][a] = fis;
			}
		}
		return new EditParam(enc, deletionCosts, substitutionCosts, fissionCosts);
	}
	

	public static EditParam getSanityCheck6(double a2a, double a2b, double b2a, double b2b, double c2a, double c2b) {
		// Uses a context-free encoding of three letters; only substitutions are set, one row of
		// three weights for each letter.
		Encodings enc = Encodings.toyCtxFreeEncodings(3); // alphabet: 'a', 'b', 'c'
		int NC = enc.getNumberOfEqClasses();
		int alpha = enc.getNumberOfPhonemes();
		double[][][] deletionCosts = new double[NC][alpha][NC];
		double[][][][] substitutionCosts = new double[NC][alpha][NC][alpha];
		double[][][][][] fissionCosts = new double[NC][alpha][NC][alpha][alpha];
		int a = enc.char2PhoneId('a');
		int b = enc.char2PhoneId('b');
		int c = enc.char2PhoneId('c');
		for (int c1 = 0; c1 < NC; ++c1) {
			for (int c2 = 0; c2 < NC; ++c2) {
				substitutionCosts[c1][a][c2][a] = a2a;
				substitutionCosts[c1][a][c2][b] = a2b;
				// The third weight of each row is one minus the other two, so each row sums to
				// exactly 1 whatever the inputs.
				substitutionCosts[c1][a][c2][c] = (1 - a2b - a2a);
				substitutionCosts[c1][b][c2][a] = b2a;
				substitutionCosts[c1][b][c2][b] = b2b;
				substitutionCosts[c1][b][c2][c] = (1 - b2a - b2b);
				substitutionCosts[c1][c][c2][a] = c2a;
				substitutionCosts[c1][c][c2][b] = c2b;
				substitutionCosts[c1][c][c2][c] = (1 - c2a - c2b);
			}
		}
		EditParam result =  new EditParam(enc, deletionCosts, substitutionCosts, fissionCosts);
		// allowUnspecified is passed because contexts with no edits, such as those of the boundary
		// symbol, sum to zero.
		if (!result.isNormalized(true))
			throw new RuntimeException();
		return result;
	}

	/**
	 * Two-letter context-free set where each letter may be swapped, deleted, or followed by an
	 * inserted 'a' or 'b'; keeping the letter takes whatever weight remains.
	 */
	public static EditParam getSanityCheck7(double a2b, double b2a, double aIns, double bIns, double aDel, double bDel) {
		Encodings enc = Encodings.toyCtxFreeEncodings(2); // alphabet: 'a', 'b'
		int NC = enc.getNumberOfEqClasses();
		int alpha = enc.getNumberOfPhonemes();
		double[][][] deletionCosts = new double[NC][alpha][NC];
		double[][][][] substitutionCosts = new double[NC][alpha][NC][alpha];
		double[][][][][] fissionCosts = new double[NC][alpha][NC][alpha][alpha];
		int a = enc.char2PhoneId('a');
		int b = enc.char2PhoneId('b');
		// With a single equivalence class the boundary class is the only context, so all entries
		// are indexed by it.
		int ctxt = enc.getBoundaryEqClassId();
		assert enc.getNumberOfEqClasses() == 1;
		substitutionCosts[ctxt][a][ctxt][b] = a2b;
		substitutionCosts[ctxt][b][ctxt][a] = b2a;
		// These fissions have y equal to x, so they are right insertions: aIns is the weight of
		// inserting 'a' after either letter and bIns that of inserting 'b'.
		fissionCosts[ctxt][a][ctxt][a][a] = aIns;
		fissionCosts[ctxt][b][ctxt][b][a] = aIns;
		fissionCosts[ctxt][a][ctxt][a][b] = bIns;
		fissionCosts[ctxt][b][ctxt][b][b] = bIns;
		deletionCosts[ctxt][a][ctxt] = aDel;
		deletionCosts[ctxt][b][ctxt] = bDel;
		// With the defaults a2b 0.2, aIns 0.1, bIns 0.15, aDel 0.05, 'a' is kept with weight 1 -
		// 0.2 - 0.1 - 0.15 - 0.05 = 0.5.
		substitutionCosts[ctxt][a][ctxt][a] = (1 - a2b - aIns - bIns - aDel);
		substitutionCosts[ctxt][b][ctxt][b] = 1 - b2a - aIns - bIns - bDel;
		EditParam result = new EditParam(enc, deletionCosts, substitutionCosts, fissionCosts);
		if (!result.isNormalized(true))
			throw new RuntimeException(("Not normalized:\n" + result.toString()));
		return result;		
	}


	/**
		In the ouput:
		- 'a' is equally likely to be kept, deleted or doubled in every context.
		- 'b' is kept when the left context is the boundary class.
		- otherwise 'b' is equally likely to be kept, deleted or doubled.
	*/
	public static EditParam getSanityCheck3() {
		// Sets equal weights on keeping, deleting and doubling 'a' everywhere, and does the same
		// for 'b' except after the boundary class.
		Encodings enc = Encodings.toyEncodings();
		int NC = enc.getNumberOfEqClasses();
		int alpha = enc.getNumberOfPhonemes();
		double[][][] deletionCosts = new double[NC][alpha][NC];
		double[][][][] substitutionCosts = new double[NC][alpha][NC][alpha];
		double[][][][][] fissionCosts = new double[NC][alpha][NC][alpha][alpha];
		int a = enc.char2PhoneId('a');
		int b = enc.char2PhoneId('b');
		// The boundary class id is taken from the class of the boundary phoneme, so it compares
		// correctly with c1.
		int boundary = enc.phoneId2EqClassId(enc.getBoundaryPhoneId());
		for (int c1 = 0; c1 < NC; ++c1) {
			for (int c2 = 0; c2 < NC; ++c2) {
				substitutionCosts[c1][a][c2][a] = 1./3;
				deletionCosts[c1][a][c2] = 1./3;
				fissionCosts[c1][a][c2][a][a] = 1./3;
				// In this case 'b' gets only its self-substitution, so after normalization it is
				// always kept.
				if (c1 == boundary) {
					substitutionCosts[c1][b][c2][b] = 1;
				} else {
					substitutionCosts[c1][b][c2][b] = 1./3;
					deletionCosts[c1][b][c2] = 1./3;
					fissionCosts[c1][b][c2][b][b] = 1./3;
				}
			}
		}
		return new EditParam(enc, deletionCosts, substitutionCosts, fissionCosts);
	}
	

	/**
		In the ouput, 'a' is likely to be substituted by 'a' or 'b', and 'b' likely to be substituted by 'b' or 'c'.
		
	*/
	public static EditParam getSanityCheck4() {
		// Sets weight 1 on a to a, b to b, c to c, a to b and b to c; after normalization 'a' and
		// 'b' each split evenly between their two results and 'c' is always kept.
		Encodings enc = Encodings.toyEncodings();
		int NC = enc.getNumberOfEqClasses();
		int alpha = enc.getNumberOfPhonemes();
		double[][][] deletionCosts = new double[NC][alpha][NC];
		double[][][][] substitutionCosts = new double[NC][alpha][NC][alpha];
		double[][][][][] fissionCosts = new double[NC][alpha][NC][alpha][alpha];
		int a = enc.char2PhoneId('a');
		int b = enc.char2PhoneId('b');
		int c = enc.char2PhoneId('c');
		enc.phoneId2EqClassId(enc.getBoundaryPhoneId());
		for (int c1 = 0; c1 < NC; ++c1) {
			for (int c2 = 0; c2 < NC; ++c2) {
				substitutionCosts[c1][a][c2][a] = 1;
				substitutionCosts[c1][b][c2][b] = 1;
				substitutionCosts[c1][c][c2][c] = 1;
				substitutionCosts[c1][a][c2][b] = 1;
				substitutionCosts[c1][b][c2][c] = 1;
			}
		}
		return new EditParam(enc, deletionCosts, substitutionCosts, fissionCosts);
	}

	
	/**
	 * Shared unseeded generator for generate, so sampled strings differ from run to run.
	 */
	private static Random rand = new Random();

	/** Returns the result of corrupting 'input' according to the probability model
		of 'edits', which is assumed to be normalized. 	*/
	public static String generate(String input, EditParam edits) {
		// Edits each input character on its own, with contexts taken from its neighbors in the
		// input, not from output already produced; a deletion appends nothing and a fission
		// appends two characters.
		Encodings enc = edits.enc;
		StringBuilder result = new StringBuilder();
		int boundary = enc.getBoundaryPhoneId();
		enc.getNumberOfEqClasses();
		int alpha = enc.getNumberOfPhonemes();
		for (int i = 0; i < input.length(); ++i) {
			char current = input.charAt(i);
			int x = enc.char2PhoneId(current);
			// The first and last characters use the boundary phoneme's class as their missing left
			// or right context.
			int c1 = -1;
			if (i-1 >= 0) {
				char previous = input.charAt(i-1);
				c1 = enc.phoneId2EqClassId(enc.char2PhoneId(previous));
			} else {
				c1 = enc.phoneId2EqClassId(boundary);
			}
			int c2  = -1;
			if (i+1 < input.length()) {
				char next = input.charAt(i+1);
				c2 = enc.phoneId2EqClassId(enc.char2PhoneId(next));
			} else {
				c2 = enc.phoneId2EqClassId(boundary);
			}
			double sum = 0.0;
			// Inverse-CDF sampling: one uniform draw is compared against running sums over
			// deletion, then substitutions in y order, then fissions in (y, z) order. For example
			// with del 1/3, keep 'a' 1/3 and fission 1/3, a draw of 0.5 passes deletion at 0.333
			// and stops at the substitution, whose running sum reaches 0.667, appending 'a'.
			double random = rand.nextDouble();
			sum += edits.deletionCost(c1, x, c2);
			// The sampled edit is a deletion, so nothing is appended for this character.
			if (random < sum) {
				// deletion: nothing to append
			} else {
				Search:
				{
					for (int y = 0; y < alpha; ++y) {
						sum += edits.substitutionCost(c1, x, c2, y);
						if (random < sum) {
							result.append(enc.phoneId2Char(y));
							break Search;
						}					
					}
					for (int y = 0; y < alpha; ++y) {
						for (int z = 0; z < alpha; ++z) {
							sum += edits.fissionCost(c1, x, c2, y, z);
							if (random < sum) {
								result.append(enc.phoneId2Char(y));
								result.append(enc.phoneId2Char(z));
								break Search;
							}
						}
					}
					// Reached only when the weights of x in this context add up to less than the
					// draw, for example when the parameters are not normalized.
					throw new RuntimeException("The \"probabilitis\" did not sum up to 1!");
				}
			}
		}
		return result.toString();
	}
	
	/**
	 * Draws a middle string from top with param1 and accepts it only if applying param2 to it
	 * reproduces bottom exactly, so accepted samples follow the middle's distribution conditioned
	 * on that outcome.
	 */
	public static class RejectionSampler implements Sampler<String> {
		private final String	top;
		private final String bottom;
		private final EditParam param1;
		private final EditParam param2;
		/**
		 * Upper bound on rejected draws per sample before giving up.
		 */
		private static final int trials = 10000;
		
		public RejectionSampler(EditParam p1, EditParam p2, String top, String bottom){
			this.top = top;
			this.bottom = bottom;
			this.param1 = p1;
			this.param2 = p2;
		}
		
		/**
		 * Accepted samples are exact draws from the conditional distribution, so each carries
		 * weight 1.
		 */
		@Override public double previousSampleWeigth() {
			return 1.0;
		}
		@Override public String sample() {
			for (int i = 0; i < trials; ++i) {
				String middle = EditParam.generate(top, param1);
				// The second stage is also random, so the same middle can be rejected once and
				// accepted on a later trial.
				if (EditParam.generate(middle, param2).equals(bottom)) {
					return middle;
				}
			}
			throw new RuntimeException("Seems to be conditioning on an event of pr 0!");
		}		
	}
	/**
	 	Estimates by rejection sampling the probability of each middle string
		a^i b^j (i, j < 3) given 'top' and 'bottom', and prints them as a table.
	*/
	public static void testRejectionSampling(EditParam param, String top, String bottom) {
		// Both stages use the same parameters, and each of the 100000 iterations is one accepted
		// middle string.
		RejectionSampler sampler = new RejectionSampler(param, param, top, bottom);
		MCIntegrator<String> integrator = new MCIntegrator<>(sampler);
		integrator.setIterations(100000);
		List<Indicator<String>> fcts  = new ArrayList<>();
		for (int i = 0; i < 3; ++i) {
			for (int j = 0; j < 3; ++j) {
				// Indicators are added with i as the outer loop, so the one for a^i b^j sits at
				// index 3*i + j.
				fcts.add(new Indicator<String>(repeat("a",i)+repeat("b",j)));				
			}
		}
		List<Double> result =  integrator.integrate(fcts);
		System.out.println("\t0\t1\t2");
		for (int a = 0; a < 3; ++a) {
			System.out.print(""+a+"\t");
			for (int b = 0; b < 3; ++b) {
				// Row a and column b give the estimated probability of the middle string with a
				// copies of 'a' followed by b copies of 'b'.
				System.out.print(""+result.get(b+3*a)+"\t");
			}
			System.out.print("\n");
		}		
	}

	/**
	 * Concatenates x n times; n of zero or less yields the empty string.
	 */
	public static String repeat(String x, int n) {
		StringBuilder result = new StringBuilder();
		result.append("");
		for (int i = 0; i < n; ++i) {
			result.append(x);
		}
		return result.toString();
	}

	/**
	 * Checks that '#' maps to the encoding's boundary phoneme id, then prints the estimated table
	 * of middle strings for set 3 between "ab" and "b".
	 */
	public static void main(String[] args) throws IOException {
		// This is a sanity check
		Encodings enc = Encodings.toyEncodings();
		int a = enc.char2PhoneId('a');
		enc.char2PhoneId('b');
		enc.phoneId2EqClassId(a);
		int boundary = enc.char2PhoneId('#');
		if (boundary != enc.getBoundaryPhoneId())
			throw new RuntimeException("!");
		enc.phoneId2EqClassId(boundary);
		EditParam p = getSanityCheck3();
		testRejectionSampling(p, "ab", "b");
	}

	/**
		Returns a counter of the edits with nonzero weight, weighted by their cost.
	*/ 
	public Counter<Edit> toCounter() {
		// Gives one entry per edit with positive weight; substitutions and fissions come from the
		// successor lists, which hold only positive entries, while deletions are tested directly.
		Counter<Edit> result = new Counter<>();
		for (int c1 = 0; c1 < NC(); ++c1) {
			for (int x = 0; x < alpha(); ++x) {
				for (int c2 = 0; c2 < NC(); ++c2) {
					// Deletions have no successor list, so they need an explicit positive check.
					if (deletionCost(c1, x, c2) > 0) {
						result.incrementCount(new Edit(enc, c1, x, c2), deletionCost(c1,x,c2));
					}
					for (Integer y : substitutionSuccessors(c1,x,c2)) {
						result.incrementCount(new Edit(enc, c1, x, c2, y), substitutionCost(c1,x,c2,y));
					}
					for (Pair<Integer, Integer> yz : fissionSuccessors(c1,x,c2)) {
						result.incrementCount(new Edit(enc, c1, x, c2, yz.getFirst(), yz.getSecond()), fissionCost(c1,x,c2,yz.getFirst(),yz.getSecond()));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Prints a header for every context, even those with no edits, followed by one line per
	 * positive-weight edit.
	 */
	@Override public String toString() {
		StringBuilder builder = new StringBuilder();
		for (int c1 = 0; c1 < NC(); ++c1) {
			for (int x = 0; x < alpha(); ++x) {
				for (int c2 = 0; c2 < NC(); ++c2) {
					String env = enc.getEqClassDescription(c1)+" "+enc.phoneId2Char(x)+" "+enc.getEqClassDescription(c2);
					builder.append("In the env. "+env+"\n");
					if (deletionCosts[c1][x][c2] > 0) {
						builder.append("\t"+(new Edit(enc, c1, x, c2)).toString()+" : "+deletionCosts[c1][x][c2]+"\n");
					}
					for (int y = 0; y < alpha(); ++y) {
						if (substitutionCosts[c1][x][c2][y] > 0) {
							builder.append("\t"+(new Edit(enc, c1, x, c2, y)).toString()+" : "+substitutionCosts[c1][x][c2][y]+"\n");
						}
						for (int z = 0; z < alpha(); ++z) {
							if (fissionCost(c1, x, c2, y, z) > 0) {
								builder.append("\t"+(new Edit(enc, c1, x, c2, y, z)).toString()+" : "+fissionCost(c1, x, c2, y, z)+"\n");
							}
						}
					}
				}
			}
		}
		return builder.toString();
	}
	
	/**
	 * Checks substitution, then fission; any other edit is read as a deletion.
	 */
	public double cost(Edit edit) {
		if (edit.isSubstitution()) 
			return substitutionCost(edit.c1, edit.x, edit.c2, edit.y);
		if (edit.isFission()) 
			return fissionCost(edit.c1, edit.x, edit.c2, edit.y, edit.z);
		return deletionCost(edit.c1, edit.x, edit.c2);
	}

	
	/**
	 * Each data line holds an edit and a weight separated by a tab or a colon; lines starting with
	 * '#' and lines of only spaces are skipped, and any other line throws. The weights are
	 * normalized at the end.
	 */
	public static EditParam parseEditParam(Encodings enc, String file)
			throws NumberFormatException, IOException {
		Counter<Edit> edits = new Counter<>();
		for (String line : IO.i(file)) {
			// The weight must consist of digits and dots only, so signs and exponents are not
			// accepted and such lines throw.
			if (line.matches("^\\s*.*\\s*[:\\t]\\s*[.0-9]+\\s*$")) { // can separate the weigth from the edit with \t or with ":"
				String editString = (String) StringUtils.selectRegex("^\\t*\\s*(.*)\\s*[:\\t]\\s*[.0-9]+\\s*$", line).get(0);
				Edit edit = Edit.parseEdit(enc, editString);
				// The weight is pulled out with a second regex; a string of dots alone would match
				// here yet fail in parseDouble.
				String weightString = (String) StringUtils.selectRegex("^\\t*\\s*.*\\s*[:\\t]\\s*([.0-9]+)\\s*$", line).get(0);
				double weigth = Double.parseDouble(weightString);
				// setCount replaces any earlier value, so if an edit appears twice the last line
				// wins.
				edits.setCount(edit, weigth);
			} else if (line.matches("^[#].*$") || line.matches("^[ ]*$")) { // These are comments and blanks
				continue;
			} else {
				throw new RuntimeException();
			}
		}
		return createEditParams(enc, edits);
	}
	
	@SuppressWarnings("unchecked")
	private static EditParam createEditParams(Encodings enc, Counter<Edit> edits) {
		// Copies each counted edit's weight into the matching array, then normalizes the result.
		int alpha = enc.getNumberOfPhonemes();
		int NC = enc.getNumberOfEqClasses();
		double[][][] deletionCosts = new double[NC][alpha][NC];
		double[][][][] substitutionCosts = new double[NC][alpha][NC][alpha];
		double[][][][][] fissionCosts = new double[NC][alpha][NC][alpha][alpha];
		for (Edit edit : edits) {
			// Edits built with a different encoding would index different tables, so they are
			// rejected.
			if (!(edit.getEncodings().equals(enc)))
				throw new RuntimeException();
			double weigth= edits.getCount(edit);
			// Negative weights throw; zero weights are accepted and leave the entry at zero.
			if (weigth < 0)
				throw new RuntimeException();
			if (edit.isDeletion()) {
				deletionCosts[edit.c1][edit.x][edit.c2] = weigth;
			} else if (edit.isSubstitution()) {
				substitutionCosts[edit.c1][edit.x][edit.c2][edit.y] = weigth;
			} else if (edit.isFission()) {
				fissionCosts[edit.c1][edit.x][edit.c2][edit.y][edit.z] = weigth;
			} else { 
			throw new RuntimeException();
			}
		}
		return new EditParam(enc, deletionCosts, substitutionCosts, fissionCosts).normalize();
	}

	/**
	 	Returns the EditParams P' such that:
			- P'(a) = if (P(a) >= threshold) P(a) else 0
			- the pruned weight is shared equally among the remaining edits,
			  so that P' stays normalized
			
	*/
	public static EditParam pruneLowProb(EditParam params, double threshold) {
		// Works per context: weights below threshold become 0, and the weight removed is split
		// evenly over the surviving edits. The assertion only runs when assertions are enabled.
		assert params.isNormalized();
		int A = params.enc.getNumberOfPhonemes();
		int NC = params.enc.getNumberOfEqClasses();
		double[][][] deletionCosts = new double[NC][A][NC];
		double[][][][] substitutionCosts = new double[NC][A][NC][A];
		double[][][][][] fissionCosts = new double[NC][A][NC][A][A];
		for (int c1 = 0; c1 < NC; ++c1) {
			for (int x = 0; x < A; ++x) {
				for (int c2 = 0; c2 < NC; ++c2) {
					// Count how much total weight you are about to prune...
					PruneInfo info = new PruneInfo(threshold);
					deletionCosts[c1][x][c2] = prune(params.deletionCost(c1, x, c2), info);
					for (int y = 0; y < A; ++y) {
						substitutionCosts[c1][x][c2][y] = prune(params.substitutionCost(c1, x, c2, y), info);
						for (int z = 0; z < A; ++z) {
							fissionCosts[c1][x][c2][y][z] = prune(params.fissionCost(c1, x, c2, y, z), info);
						}
					}
					// ...and redistribute it into a re-weigthing for every remaining edit
					double increment = info.leftovers / info.numberOfActiveRules;
					// The increment is added only to nonzero entries, so pruned edits and edits
					// that never had weight stay at zero.
					deletionCosts[c1][x][c2] = reWeigth(deletionCosts[c1][x][c2], increment);
					for (int y = 0; y < A; ++y) {
						substitutionCosts[c1][x][c2][y] = reWeigth(substitutionCosts[c1][x][c2][y], increment);
						for (int z = 0; z < A; ++z) {
							fissionCosts[c1][x][c2][y][z] = reWeigth(fissionCosts[c1][x][c2][y][z], increment);
						}
					}
				}
			}
		}
		return new EditParam(params.enc, deletionCosts, substitutionCosts, fissionCosts);
	}
	
	
	
	/**
	 * Running state for one context: leftovers is the part of the total 1 not taken by kept edits,
	 * numberOfActiveRules counts the kept edits.
	 */
	private static class PruneInfo {
		private double threshold;
		private double leftovers = 1;
		private int numberOfActiveRules = 0;
		
		private PruneInfo(double threshold) {
			this.threshold = threshold;
		}
	}
	
	/**
	 * Values at or above the threshold are kept; each one is subtracted from leftovers and
	 * counted.
	 */
	private static double prune(double value, PruneInfo info) {
		if (value < info.threshold)
			return 0;
		else {
			info.leftovers = info.leftovers - value;
			++info.numberOfActiveRules;
			return value;
		}			
	}
	
	/**
	 * Zero marks an edit that is absent or was pruned, so it gets no share of the redistributed
	 * weight.
	 */
	private static double reWeigth(double value, double increment) {
		if (value == 0) {
			return 0;
		} else {
			return value+increment;
		}
	}

	/**
		For each context and x, the sum of the weights of the edits of x is (almost) 1,
		or 0 if allowUnspecified is true.
	 */
	public boolean isNormalized(boolean allowUnspecified) {
		// Sums deletion, substitution and fission weights of x in each context and fails at the
		// first context whose total is off.
		for (int c1 = 0; c1 < NC(); ++c1) {
			for (int x = 0; x < alpha(); ++x) {
				for (int c2 = 0; c2 < NC(); ++c2) {
					double sum = 0;
					sum += deletionCosts[c1][x][c2];
					for (int y = 0; y < alpha(); ++y) {
						sum += substitutionCosts[c1][x][c2][y];
						for (int z = 0; z < alpha(); ++z) {
							sum += fissionCost(c1, x, c2, y, z);
						}
					}
					// A total within 0.001 of 1 passes; a total of exactly 0 also passes when
					// allowUnspecified is true, so 0.9995 passes while 0.998 fails.
					if ((sum > 1.001 || sum < 0.999) && (!allowUnspecified || sum != 0)) {
						return false;
					}
				}
			}
		}
		return true;
	}


	/**
	 * Strict form: every context, including ones with no edits, must sum to about 1.
	 */
	public boolean isNormalized() {
		return isNormalized(false);
	}
}
