package pedi;

import pedi.factor.FactorEncodings;

/**
 * Purely representation of the genotype in relation to the factor set up
 */
public interface Genotype {
	double[][] getUnaryFactor();
	
	FactorEncodings getInheritanceEncodings();
}
