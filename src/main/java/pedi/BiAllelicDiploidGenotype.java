/*
 * Turns one diploid individual's raw marker list, two entries per site, into per-site unary factor
 * rows over haplotype codes, and builds once at class load the shared tables linking haplotype,
 * marriage, inheritance, recombination and allele nodes. The packers define how each node's
 * integer code decodes into coordinates, the static decode helpers read those coordinates, and
 * each build method fills a 0/1 table by comparing decoded values. All instances return the same
 * encodings object, and the marker-hiding methods edit the raw list in place.
 */
package pedi;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nuts.util.CollUtils;
import nuts.util.CoordinatesPacker;

import pedi.factor.FactorEncodings;
import pedi.factor.PedigreeNode;

/**
 * Always a bi-allelic genotype, of a diploid individual
 */
public class BiAllelicDiploidGenotype implements Genotype {
	/**
	 * Imported as 0 for not observed, 1 for allele 'A', and 2 for allele 'B'
	 */
	private final List<Integer> rawImport;
	
	public BiAllelicDiploidGenotype(final List<Integer> rawImport) {
		// The list is kept by reference, not copied, so the marker-hiding methods below also
		// change the caller's list.
		this.rawImport = rawImport;
	}
	
	@Override
	public double[][] getUnaryFactor() {
		return raw2UnaryFactor(rawImport);
	}
	
	/**
	 * @param pos
	 * @param chrFrom
	 * @return 0 for 'A' and 1 for 'B'
	 */
	public int getHeldoutHaplotype(final int pos, final int chrFrom) {
		// Entries are interleaved by site: site pos keeps its chromosomes at 2*pos and 2*pos+1, so
		// pos 3 with chrFrom 1 reads index 7.
		final int raw = rawImport.get(2 * pos + chrFrom);
		if (raw != 1 && raw != 2 && raw != 0) {
			throw new RuntimeException();
		}
		// Shifting down by one turns an unobserved 0 into -1, which callers use to skip or count
		// missing entries.
		return raw - 1;
	}
	
	/**
	 * Each row is one-hot over the two alleles of the chosen chromosome; unobserved sites stay all
	 * zero because -1 fails the check.
	 */
	public double[][] getHeldoutAlleleIndicator(final int chrFrom) {
		final double[][] result = new double[genomeSize()][2];
		for (int site = 0; site < genomeSize(); site++) {
			final int haplotype = getHeldoutHaplotype(site, chrFrom);
			if (haplotype >= 0) {
				result[site][haplotype] = 1.0;
			}
		}
		return result;
	}
	
	public int genomeSize() {
		// Two raw entries per site, so integer division drops a trailing odd entry here, while
		// raw2UnaryFactor rejects odd lengths.
		return rawImport.size() / 2;
	}
	
	/**
	 * Marks with 1.0 every haplotype code consistent with a site's two entries: two zeros allow
	 * all codes, equal nonzero entries mark one homozygous code, and entries 1 and 2 mark both
	 * ordered heterozygous codes because the pair carries no phase; raw (2,1) at site 0 sets the
	 * codes for (0,1) and (1,0).
	 */
	public static double[][] raw2UnaryFactor(final List<Integer> raw) {
		if (raw.size() % 2 != 0) {
			throw new RuntimeException();
		}
		// Up to now, assume bi-allelic setting
		final int firstHomoz = biAllelicAutosomalEncodings.haplotypeCode(0,0);
		final int secondHomoz = biAllelicAutosomalEncodings.haplotypeCode(1,1);
		final int firstHeteroz = biAllelicAutosomalEncodings.haplotypeCode(0, 1);
		final int secondHeteroz = biAllelicAutosomalEncodings.haplotypeCode(1, 0);
		
		final int genomeLen = raw.size() / 2;
		final int nHaplotypes = biAllelicAutosomalEncodings.nHaplotypes();
		
		final double[][] result = new double[genomeLen][nHaplotypes];
		for (int site = 0; site < genomeLen; site++) {
			// The set collapses the pair, so its size separates one repeated value from two
			// different ones whatever the chromosome order.
			final Set<Integer> set = new HashSet<Integer>(2);
			set.add(raw.get(2 * site));
			set.add(raw.get(2 * site + 1));
			if (set.size() == 1) {
				final int item = CollUtils.pick(set);
				if (item == 0) {
					for (int h = 0; h < nHaplotypes; h++) {
						result[site][h] = 1.0;
					}
				} else if (item == 1) {
					// Raw 1 stands for allele index 0 and raw 2 for index 1, matching the shift in
					// getHeldoutHaplotype.
					result[site][firstHomoz] = 1.0;
				} else if (item == 2) {
					result[site][secondHomoz] = 1.0;
				}
			} else {
				// A site with one chromosome observed and the other 0 cannot be expressed by this
				// row, so it throws.
				if (set.contains(0)) {
					throw new RuntimeException();
				} else {
					result[site][firstHeteroz] = 1.0;
					result[site][secondHeteroz] = 1.0;
				}
			}
		}
		return result;
	}
	
	@Override
	public FactorEncodings getInheritanceEncodings() {
		return biAllelicAutosomalEncodings;
	}
	
	// Encoding structure
	public static final CoordinatesPacker haplotypePacker = new CoordinatesPacker(2, 2);
	public static final CoordinatesPacker marriagePacker = new CoordinatesPacker(4, 2);
	public static final CoordinatesPacker.MSCoordinatePacker inheritancePacker = new CoordinatesPacker.MSCoordinatePacker(
			new int[] {2, 2, 4});
	/**
	 * Must stay below the three packers: static fields initialise in textual order and the builder
	 * reads them, so moving this up would give the builder null packers.
	 */
	public static final FactorEncodings biAllelicAutosomalEncodings = buildBiAllelicAutosomalEncodings();
	
	/**
	 * Inheritance includes state of haplotype that is inherited too
	 */
	private static final FactorEncodings buildBiAllelicAutosomalEncodings() {
		final FactorEncodings result = new FactorEncodings(haplotypePacker);
		// Index 0 or 1 selects the parent, chromosome or allele for each indexed table; the two
		// tables set after the loop take no index.
		for (int code = 0; code <= 1; code++) {
			result.set(PedigreeNode.PedigreeNodeType.HAPLOTYPE, PedigreeNode.PedigreeNodeType.MARRIAGE, code,
					buildHaplotype2Marriage(code));
			result.set(PedigreeNode.PedigreeNodeType.INHERITANCE, PedigreeNode.PedigreeNodeType.RECOMB, code,
					buildInheritance2Recom(code));
			result.set(PedigreeNode.PedigreeNodeType.HAPLOTYPE, PedigreeNode.PedigreeNodeType.INHERITANCE, code,
					buildHaplotype2Inheritance(code));
			result.set(PedigreeNode.PedigreeNodeType.HAPLOTYPE, PedigreeNode.PedigreeNodeType.ALLELE_PRESENCE, code,
					buildHaplotype2AllelePresence(code));
			result.set(PedigreeNode.PedigreeNodeType.HAPLOTYPE, PedigreeNode.PedigreeNodeType.ALLELE, code,
					buildHaplotype2Allele(code));
		}
		
		result.set(PedigreeNode.PedigreeNodeType.MARRIAGE, PedigreeNode.PedigreeNodeType.INHERITANCE,
				buildMarriage2Inheritance());
		result.set(PedigreeNode.PedigreeNodeType.INHERITANCE, PedigreeNode.PedigreeNodeType.HAPLOTYPE,
				buildInheritance2Haplotype());
		return result;
	}
	
	// Static decoding functions to be reused
	public static final int getAlleleFromHaplotype(final int hCode, final int chromosomeInheritedFrom) {
		// A haplotype code decodes into one allele per chromosome.
		return haplotypePacker.int2coord(hCode)[chromosomeInheritedFrom];
	}
	
	public static final int getHaplotypeFromMarriage(final int mCode, final int parent) {
		return marriagePacker.int2coord(mCode)[parent];
	}
	
	public static final int getHaplotypeFromInheritance(final int iCode) {
		// Inheritance coordinates are the recombination choice for parent 0, for parent 1, then
		// the child's haplotype code.
		return inheritancePacker.int2coord(iCode)[2];
	}
	
	public static final int getRecombFromInheritance(final int iCode, final int parent) {
		// Keeps callers off coordinate 2, which holds the haplotype rather than a recombination
		// choice.
		if (parent != 0 && parent != 1) {
			throw new RuntimeException();
		}
		return inheritancePacker.int2coord(iCode)[parent];
	}
	
	// Encoding and building functions
	
	public static double[][] buildHaplotype2Marriage(final int parent) {
		final double[][] result = new double[haplotypePacker.size()][marriagePacker.size()];
		for (int hCode = 0; hCode < haplotypePacker.size(); hCode++) {
			for (int mCode = 0; mCode < marriagePacker.size(); mCode++) {
				result[hCode][mCode] = hCode == getHaplotypeFromMarriage(mCode, parent) ? 1.0 : 0.0;
			}
		}
		return result;
	}
	
	public static double[][] buildHaplotype2AllelePresence(final int alleleCode) {
		final double[][] result = new double[haplotypePacker.size()][2];
		for (int hCode = 0; hCode < haplotypePacker.size(); hCode++) {
			final int a0 = getAlleleFromHaplotype(hCode, 0);
			final int a1 = getAlleleFromHaplotype(hCode, 1);
			// Column 1 is 1 when either chromosome carries the requested allele and column 0 is
			// its complement: alleles (1,1) with alleleCode 0 give [1, 0], and (0,1) gives [0, 1]
			// for either code.
			int cur = 0;
			if (alleleCode == 0 && (a0 == 0 || a1 == 0)) {
				cur = 1;
			}
			if (alleleCode == 1 && (a0 == 1 || a1 == 1)) {
				cur = 1;
			}
			result[hCode][0] = 1 - cur;
			result[hCode][1] = cur;
		}
		return result;
	}
	
	public static double[][] buildHaplotype2Allele(final int chrFrom) {
		final double[][] result = new double[haplotypePacker.size()][2];
		for (int hCode = 0; hCode < haplotypePacker.size(); hCode++) {
			final int alleleCode = getAlleleFromHaplotype(hCode, chrFrom);
			result[hCode][alleleCode] = 1.0;
		}
		return result;
	}
	
	public static double[][] buildMarriage2Inheritance() {
		final double[][] result = new double[marriagePacker.size()][inheritancePacker.size()];
		for (int mCode = 0; mCode < marriagePacker.size(); mCode++) {
			for (int iCode = 0; iCode < inheritancePacker.size(); iCode++) {
				// 1.0 only when both of this marriage's parent haplotypes can pass the child
				// haplotype under the state's recombination choices.
				result[mCode][iCode] = inheritancePair(iCode, 
						getHaplotypeFromMarriage(mCode, 0), getHaplotypeFromMarriage(mCode, 1));
			}
		}
		return result;
	}
	
	/**
	 * Inheritance matrix containing both parents
	 * 
	 * @param iCode
	 * @param parentHapCode0
	 * @param parentHapCode1
	 * @return
	 */
	public static double inheritancePair(final int iCode, 
			final int parentHapCode0, final int parentHapCode1) {
		double result = 1.0;
		for (int parent = 0; parent < 2; parent++) {
			result *= inheritance(iCode, parent, parent == 0 ? parentHapCode0 : parentHapCode1);
		}
		return result;
	}
	
	/**
	 * The parent's recombination choice picks which of its chromosomes is passed on, and the
	 * child's chromosome with the parent's index must carry that allele; parent alleles (0,1) with
	 * recomb 1 pass allele 1, so the child needs allele 1 at position parent.
	 */
	public static double inheritance(final int iCode, final int parent, final int parentHapCode) {
		final int childHCode = getHaplotypeFromInheritance(iCode);
		final int recomb = getRecombFromInheritance(iCode, parent);
		final int parentAllele = getAlleleFromHaplotype(parentHapCode, recomb);
		final int childAllele = getAlleleFromHaplotype(childHCode, parent);
		return parentAllele == childAllele ? 1.0 : 0.0;
	}
	
	public static double[][] buildInheritance2Haplotype() {
		final double[][] result = new double[inheritancePacker.size()][haplotypePacker.size()];
		for (int iCode = 0; iCode < inheritancePacker.size(); iCode++) {
			for (int hCode = 0; hCode <haplotypePacker.size(); hCode++) {
				result[iCode][hCode] = getHaplotypeFromInheritance(iCode) == hCode ? 1.0 : 0.0;
			}
		}
		return result;
	}
	
	public static double[][] buildInheritance2Recom(final int chrInhFrom) {
		final double[][] result = new double[inheritancePacker.size()][2];
		for (int iCode = 0; iCode < inheritancePacker.size(); iCode++) {
			for (int rCode = 0; rCode <2; rCode++) {
				// chrInhFrom is used as the parent index, so it must be 0 or 1.
				result[iCode][rCode] = getRecombFromInheritance(iCode, chrInhFrom) == rCode ? 1.0 : 0.0;
			}
		}
		return result;
	}
	
	public static double[][] buildHaplotype2Inheritance(final int parent) {
		final double[][] result = new double[haplotypePacker.size()][inheritancePacker.size()];
		for (int hCode = 0; hCode < haplotypePacker.size(); hCode++) {
			for (int iCode = 0; iCode < inheritancePacker.size(); iCode++) {
				// Rows are this parent's haplotype and columns inheritance states; the other
				// parent's recombination coordinate plays no part.
				result[hCode][iCode] = inheritance(iCode, parent, hCode);
			}
		}
		return result;
	}
	
	public void removeEvenMarkers() {
		// Writes raw 0 into both chromosomes of every even site so they read as unobserved: sites
		// 0, 2, 4 are cleared, 1 and 3 kept.
		for (int gPos = 0; gPos < genomeSize(); gPos++) {
			if (gPos % 2 == 0) {
				for (int idx = 0; idx < 2; idx++) {
					rawImport.set(2 * gPos + idx, 0);
				}
			}
		}
	}
	
	/**
	 * 
	 * @param exception index of SNP that needn't to be hidden
	 */
	public void setHiddenMarkersToOne(final int exception) {  
		// Both chromosomes of each even site other than exception become raw 1, allele index 0 on
		// each; with five sites and exception 2, sites 0 and 4 change.
		for (int gPos = 0; gPos < genomeSize(); gPos++) {
			if (gPos % 2 == 0 && gPos != exception) {
				for (int idx = 0; idx < 2; idx++) {
					rawImport.set(2 * gPos + idx, 1);
				}
			}
		}
	}
}
