/*
 * Reads a pedigree file, turns it into a regular pedigree, and builds its factor graph with
 * genotype evidence, inheritance links, flat recombination priors and Hardy-Weinberg founder
 * priors at allele frequency 0.5. Unlike the deprecated builder, it adds no allele or
 * allele-presence nodes and runs no node-count check.
 */
package pedi.factor;

import galvavia.factor.FactorUtils;
import galvavia.factor.multisites.MSFactorGraph;

import pedi.Genotypes;
import pedi.RegularPedigree;
import pedi.io.PedigreeFileReader;

public class PedigreeLoader {

	public static MSFactorGraph<PedigreeNode> loadUnlinkedUniformAllelePrior(String file) {
		PedigreeFileReader reader = new PedigreeFileReader();
		reader.read(file);

		RegularPedigree p = 
				RegularPedigree.getRegularPedigree(reader.getPedigree());
		Genotypes g = reader.getGenotypes();

		MSFactorGraph<PedigreeNode> fg = FactorUtils.newFactorGraph();


		Pedigree2FactorGraph.addGenotypeFactors(p,g,fg);
		Pedigree2FactorGraph.addInheritanceFactors(p,fg, g.getFactorEncodings());
		Pedigree2FactorGraph.addIndependentRecombFactors(p,fg,g.genomeSize());

		// With frequency 0.5, each of the four haplotype codes gets 0.25 at every site.
		Pedigree2FactorGraph.addSimpleFounderFactors(p, 
				Pedigree2FactorGraph.getUniformHardyWeinbergDistribution(
						g.genomeSize(), 
						g.getFactorEncodings(),
						0.5)
				, fg);

		return fg;
	}
}
