/*
 * Adds every factor to the graph first and only then reads its vertex set, so the HAPLOTYPE,
 * DISEASE and RECOMB node sets come from the finished graph; moving a factor addition below the
 * reads would leave its nodes out of the query and rich sets. The same graph then backs the
 * measure factorization, which gets forest terms, phenotype HMMs and recombination chains in that
 * order.
 */
package pedi.factor;

import galvavia.factor.FactorUtils;
import galvavia.factor.multisites.MSFactorGraph;
import galvavia.factor.multisites.MSMFOptions;
import galvavia.factor.multisites.MSMeasureFacto;
import galvavia.measurefacto.AcyclicDecompositions;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nuts.math.Graph;

import pedi.Individual;
import pedi.Model;
import pedi.pheno.DiseasePhenotypes;

/**
 * Measure factorization of the pedigree model: spanning forests of the pedigree factor graph (with
 * independent recombination nodes), one phenotype HMM per phenotyped individual and the
 * recombination Markov chains along the sites, sharing the RECOMB, ALLELE and DISEASE parameters.
 */
public class PediMeasureFacto {
	/**
	 * Assembles one MSMeasureFacto whose query is every haplotype and disease node; the phenotype
	 * and disease steps run only when the model has disease markers.
	 */
	public static MSMeasureFacto<PedigreeNode> createMeasureFacto(Model model, MSMFOptions fo, PediMeasureFactoOptions pmf) {
		int nSites = model.data.genomeSize();
		FactorEncodings encodings = model.data.getFactorEncodings();
		MSFactorGraph<PedigreeNode> fg = FactorUtils.newFactorGraph();

		Pedigree2FactorGraph.addGenotypeFactors(model.pedigree, model.data, fg);
		Pedigree2FactorGraph.addInheritanceFactors(model.pedigree, fg, encodings);
		Pedigree2FactorGraph.addIndependentRecombFactors(model.pedigree, fg, nSites);
		// The founder prior is either Hardy-Weinberg with the single uniformAlleleFrequency at
		// every site, or one estimated from the observed data.
		Pedigree2FactorGraph.addSimpleFounderFactors(model.pedigree, model.options.useUniformFounderFreq
				? Pedigree2FactorGraph.getUniformHardyWeinbergDistribution(nSites, encodings, model.options.uniformAlleleFrequency)
				: Pedigree2FactorGraph.getEstimatedHardWeinbergDistribution(model.data), fg);
		DiseasePhenotypes phenotypes = model.diseasePhenotypes;
		if (model.hasDiseaseMarkers()) {
			Pedigree2FactorGraph.addAlleleFactors(model.pedigree, encodings, fg);
			Pedigree2FactorGraph.addDiseaseFactor(nSites, fg, phenotypes.diseaseType.nDiseaseNodes());
		}

		Set<PedigreeNode> nodes = fg.getTopology().vertexSet();
		Set<PedigreeNode> query = Pedigree2FactorGraph.getAllNodesOfType(PedigreeNode.PedigreeNodeType.HAPLOTYPE, nodes);
		query.addAll(Pedigree2FactorGraph.getAllNodesOfType(PedigreeNode.PedigreeNodeType.DISEASE, nodes));
		Set<PedigreeNode> recombs = Pedigree2FactorGraph.getAllNodesOfType(PedigreeNode.PedigreeNodeType.RECOMB, nodes);
		// A copy, so that adding phenotype inputs below leaves recombs holding only RECOMB nodes
		// for the chains added at the end.
		Set<PedigreeNode> rich = new HashSet<PedigreeNode>(recombs);
		if (model.hasDiseaseMarkers())
			for (Individual i : phenotypes.phenotypedIndividuals())
				rich.addAll(phenotypes.phenotypeInputs(i));

		MSMeasureFacto<PedigreeNode> result = new MSMeasureFacto<PedigreeNode>(query, fg, fo);
		// Each call draws from the shared, seeded forestCoverRand, so repeated builds in one run
		// can get different covers.
		List<Graph<PedigreeNode>> forests = AcyclicDecompositions.randomForestCover(fg.getTopology(), pmf.forestCoverRand);
		// The forests split a total weight of one equally, e.g. four forests weigh 0.25 each.
		result.addTreeCoverFactors(forests, rich, 1.0 / forests.size());
		if (model.hasDiseaseMarkers())
			for (Individual i : phenotypes.phenotypedIndividuals())
				result.addPhenotypeHMM(phenotypes.phenotypeInputs(i), phenotypes.getPhenotype(i), 1.0);
		if (!model.options.useIndepMarkers()) {
			double r = model.options.recombRate;
			// Symmetric two-state chain: keep the state with 1 - r, switch with r, e.g. r = 0.01
			// gives {{0.99, 0.01}, {0.01, 0.99}}.
			result.addSingleNodeHMMs(recombs, new double[][] { { 1 - r, r }, { r, 1 - r } }, 1.0);
		}
		return result;
	}
}
