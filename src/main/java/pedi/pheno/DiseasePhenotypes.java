/*
 * Phenotypes backed by a map from individual to affection status: only individuals with an entry
 * are phenotyped. Each gets the disease type's multi-input HMM for its status. Its inputs are
 * listed as the individual's two allele nodes, chromosome 0 then 1, followed by disease nodes 0 to
 * nDiseaseNodes()-1.
 */
package pedi.pheno;

import galvavia.factor.multihmm.MultiInputHMM;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import pedi.Individual;
import pedi.factor.PedigreeNode;

public class DiseasePhenotypes implements Phenotypes {
  public final DiseaseTypes diseaseType;
  public final Map<Individual, Boolean> affections;

  public DiseasePhenotypes(DiseaseTypes diseaseType, Map<Individual, Boolean> affections) {
    this.diseaseType = diseaseType;
    this.affections = affections;
  }

  @Override
  public MultiInputHMM getPhenotype(Individual i) {
    // Individuals absent from the map get null here and from phenotypeInputs, rather than an empty
    // model or list.
    if (!affections.keySet().contains(i))
      return null;
    return diseaseType.getMSHMM(affections.get(i));
  }

  @Override
  public List<PedigreeNode> phenotypeInputs(Individual i) {
    if (!affections.keySet().contains(i))
      return null;
    List<PedigreeNode> result = new ArrayList<PedigreeNode>();
    for (int chrFrom = 0; chrFrom < 2; chrFrom++)
      result.add(PedigreeNode.createAlleleNode(i, chrFrom));

    // Disease nodes are created from the index alone, so every phenotyped individual lists the
    // same disease inputs after its own two allele nodes.
    for (int j = 0; j < diseaseType.nDiseaseNodes(); j++)
      result.add(PedigreeNode.createDiseaseNode(j));
    return result;
  }

  @Override
  public Collection<Individual> phenotypedIndividuals() {
    return affections.keySet();
  }
}
