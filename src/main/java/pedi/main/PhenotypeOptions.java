/*
 * Phenotype simulation settings. Each random stream has its own seed-1 generator, so the locus
 * choice, affection draws and affection holdout do not consume each other's numbers.
 */
package pedi.main;

import fig.basic.Option;

import java.util.Random;

import pedi.pheno.DiseaseTypes;

public class PhenotypeOptions {
	@Option
	public boolean usePhenotypeModel = true;
	@Option
  	public DiseaseTypes diseaseType = DiseaseTypes.NEW_RECESSIVE;
	@Option 
	public Random diseaseLocusRand = new Random(1);
	@Option
	public Random affectionRand = new Random(1);
	@Option
	public Random affectionHeldOutRand = new Random(1);
	@Option
	public double probabilityAffectionHeldout = 0.80;
}
