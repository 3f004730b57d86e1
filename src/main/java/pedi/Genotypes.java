/*
 * Keeps one genotype per individual in a working map and moves individuals into a separate heldout
 * map on request, after which they no longer appear in genotypedIndividuals or getGenotype.
 * putBiAllelicDiploidGenotype fixes the shared genome size from its first call and the shared
 * encodings object from the first stored genotype, and later calls must match both. The bulk
 * editing and frequency methods cast stored genotypes to BiAllelicDiploidGenotype, the only type
 * this class stores, and touch only the working map.
 */
package pedi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import pedi.factor.FactorEncodings;

/**
 * Aggregator of the genotypes for a pedigree
 */
public class Genotypes {
	private Map<Individual, Genotype> genotypes = new HashMap<Individual, Genotype>();
	private Map<Individual, Genotype> heldout = new HashMap<Individual, Genotype>();
	private FactorEncodings enc = null;
	/**
	 * Stays -1 until the first put, whether or not that genotype was stored.
	 */
	private int genomeSize = -1;
	
	public Collection<Individual> heldoutIndividuals() {
		return heldout.keySet();
	}
	
	public Genotype getHeldoutGenotype(final Individual i) {
		return heldout.get(i);
	}
	
	public void holdout(final Individual i) {
		// Only a currently genotyped individual can be held out; holding out the same one twice
		// throws since it already left the working map.
		final Genotype g = genotypes.get(i);
		if (g == null) {
			throw new RuntimeException();
		}
		genotypes.remove(i);
		heldout.put(i, g);
	}
	
	public Genotype getGenotype(final Individual i) {
		final Genotype result = genotypes.get(i);
		if (result == null) {
			return null;
		}
		// Compared by reference, so each genotype must return the very object the first stored one
		// did.
		if (result.getInheritanceEncodings() != enc) {
			throw new RuntimeException("Genotypes assumes all genotypes use the same encodings");
		}
		return result;
	}
	
	public Collection<Individual> genotypedIndividuals() {
		return genotypes.keySet();
	}
	
	public int genomeSize() {
		return genomeSize;
	}
	
	public void putBiAllelicDiploidGenotype(final Individual individual, final ArrayList<Integer> alleles) {
		// check information is good
		boolean hasInfo = false;
		for (int i : alleles) {
			if (i != 0 && i != 1 && i != 2) {
				throw new RuntimeException();
			}
			if (i != 0) {
				hasInfo = true;
			}
		}
		
		// Counts sites at two entries each; the first call sets it even for an all-zero genotype
		// that is then not stored.
		final int currentSize = alleles.size() / 2;
		if (genomeSize == -1) {
			genomeSize = currentSize;
		} else if (genomeSize != currentSize) {
			throw new RuntimeException();
		}
		
		// All-zero individuals are skipped, so they count as ungenotyped.
		if (hasInfo) {
			final BiAllelicDiploidGenotype badg = new BiAllelicDiploidGenotype(alleles);
			genotypes.put(individual, badg);
			
			final FactorEncodings currentEncs = badg.getInheritanceEncodings();
			if (enc == null) {
				enc = currentEncs;
			} else if (enc != currentEncs) {
				throw new RuntimeException();
			}
		}
	}

	public FactorEncodings getFactorEncodings() {
		return enc;
	}
	
	private Random ran = new Random(1);
	public void removeEvenMarkers() {
		for (Individual i : genotypes.keySet()) {
			((BiAllelicDiploidGenotype) genotypes.get(i)).removeEvenMarkers();
		}
	}
	
	public void setHiddenMarkersToOne(final int exception) {
		for (Individual i : genotypes.keySet()) {
			((BiAllelicDiploidGenotype) genotypes.get(i)).setHiddenMarkersToOne(exception);
		}
	}
	
	/**
	 * Per site, the fraction of observed entries with allele index 0 (raw 1), or 0.5 when none is
	 * observed; raw pairs (1,1) and (1,2) give 3 of 4, so 0.75. Needs a prior put, since
	 * genomeSize -1 cannot size the arrays.
	 */
	public double[] getFrequenciesOfZeroes() {
		final double[] sum = new double[genomeSize()];
		final double[] nObserved = new double[genomeSize()];
		for (Individual i : genotypes.keySet()) {
			final BiAllelicDiploidGenotype cGenome = (BiAllelicDiploidGenotype) genotypes.get(i);
			for (int index = 0; index < genomeSize(); index++) {
				for (int chr = 0; chr < 2; chr++) {
					final int allele = cGenome.getHeldoutHaplotype(index, chr);
					sum[index] += allele == 0 ? 1 : 0;
					nObserved[index] += allele == -1 ? 0 : 1;
				}
			}
		}
		for (int index = 0; index < genomeSize(); index++) {
			sum[index] = nObserved[index] == 0 ? 0.5 : sum[index] / nObserved[index];
		}
		return sum;
	}
}
