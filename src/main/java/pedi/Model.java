/*
 * Bundles a pedigree, its genotype data, run options and disease phenotypes in final fields; null
 * phenotypes mean no disease markers.
 */
package pedi;

import pedi.main.PedigreeModelOptions;
import pedi.pheno.DiseasePhenotypes;

/**
 * Collects together the information in a single object
 */
public class Model {
	public final RegularPedigree pedigree;
	public final Genotypes data;
	public final PedigreeModelOptions options;
	public final DiseasePhenotypes diseasePhenotypes;
	
	public Model(final RegularPedigree pedigree, final Genotypes data,
			final PedigreeModelOptions options,
			final DiseasePhenotypes diseasePhenotypes) {
		this.pedigree = pedigree;
		this.data = data;
		this.options = options;
		this.diseasePhenotypes = diseasePhenotypes;
	}
	
	public boolean hasDiseaseMarkers() {
		return diseasePhenotypes != null;
	}
}
