/*
 * Phenotype source for a pedigree: it gives an individual's multi-input HMM, the pedigree nodes
 * feeding it, and the set of individuals that have one.
 */
package pedi.pheno;

import galvavia.factor.multihmm.MultiInputHMM;

import java.util.Collection;
import java.util.List;

import pedi.Individual;
import pedi.factor.PedigreeNode;

public interface Phenotypes {
  MultiInputHMM getPhenotype(Individual i);

  List<PedigreeNode> phenotypeInputs(Individual i);

  Collection<Individual> phenotypedIndividuals();
}
