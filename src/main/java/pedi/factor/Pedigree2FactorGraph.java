/*
 * Builds a multi-site factor graph over PedigreeNode variables from a regular pedigree and its
 * genotypes, and offers helpers to check, summarize and split such a graph. The deprecated builder
 * runs the adders in order on one shared MSFactorGraph: genotype evidence on haplotype nodes,
 * inheritance links per marriage, flat recombination priors, Hardy-Weinberg founder priors, then
 * allele-presence and allele nodes. PedigreeNode defines equals and hashCode over its fields, so a
 * node recreated in a separate call is equal to the one already added. Binary tables come from
 * FactorEncodings; unary tables are indexed [site][state].
 */
package pedi.factor;

import galvavia.factor.FactorUtils;
import galvavia.factor.multisites.MSFactorGraph;

import fig.basic.LogInfo;
import fig.basic.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuts.math.Graph;
import nuts.math.Graphs;
import nuts.math.MutableGraph;
import nuts.tui.Table;
import nuts.util.CollUtils;

import pedi.Genotype;
import pedi.Genotypes;
import pedi.Individual;
import pedi.Pedigree;
import pedi.PedigreeUtils;
import pedi.RegularPedigree;

public class Pedigree2FactorGraph {

	@Deprecated
	public static MSFactorGraph<PedigreeNode> pedigreeFactorGraph(RegularPedigree p, Genotypes g) {
		LogInfo.track("Creating simplestPedigreeFactorGraph", true);

		// Add genotype elements
		MSFactorGraph<PedigreeNode> fg = FactorUtils.newFactorGraph();

		addGenotypeFactors(p,g,fg);
		addInheritanceFactors(p,fg, g.getFactorEncodings());
		addIndependentRecombFactors(p,fg,g.genomeSize());

		addSimpleFounderFactors(p, getUniformHardyWeinbergDistribution(
				g.genomeSize(), 
				g.getFactorEncodings(),
				0.5)
				, fg);

		addAllelePresenceFactors(p, g.getFactorEncodings(), fg);
		addAlleleFactors(p,g.getFactorEncodings(), fg);

		// Runs only after addInheritanceFactors, because it counts the INHERITANCE nodes that step
		// creates.
		check(p,fg);

		LogInfo.logs(summarize(fg.getTopology()));

		LogInfo.end_track();
		return fg;
	}


	public static void check(RegularPedigree p, MSFactorGraph<PedigreeNode> fg) {
		int nInh = getAllNodesOfType(PedigreeNode.PedigreeNodeType.INHERITANCE, fg.getTopology().vertexSet()).size();
		int nInd = p.individuals().size();
		int nFou = p.founders().size();
		// processChild gives each child one inheritance node, so there must be one per
		// non-founder; for example, 5 individuals with 2 founders must yield 3 INHERITANCE nodes,
		// or an exception with no message is thrown.
		if(nInd-nFou != nInh) throw new RuntimeException();;

	}

	public static  Set<PedigreeNode> getAllNodesOfType(PedigreeNode.PedigreeNodeType t, 
			Collection<PedigreeNode> allNodes) {
		Set<PedigreeNode> result = new HashSet<PedigreeNode>();
		for(PedigreeNode n:allNodes) {
			if(n.type==t) 
				result.add(n);
		}

		return result;
	}

	public static String summarize(Graph<PedigreeNode> fg) {
		Table t = new Table();
		int r=0;
		// Writes one row per node type, including types with zero nodes, so the table has as many
		// rows as PedigreeNodeType has values.
		for(PedigreeNode.PedigreeNodeType type:PedigreeNode.PedigreeNodeType.values()) {
			t.set(r, 0, type.toString()+" ");
			t.set(r, 1, "" + getAllNodesOfType(type, fg.vertexSet()).size());
			r++;
		}
		return t.toString(false);
	}

	/**
	 * Returns two acyclic graphs based on input graph 
	 */
	@Deprecated
	public static List<Graph<PedigreeNode>> simpleAcyclicGraphDecomposition(RegularPedigree p, 
			Graph<PedigreeNode> fullGraph) {
		// The input must contain a cycle; a tree is rejected.
		if(Graphs.isTree(fullGraph)) throw new RuntimeException(); // the input should have cycles


		MutableGraph<PedigreeNode> g0 = new MutableGraph<PedigreeNode>(fullGraph);
		MutableGraph<PedigreeNode> g1 = new MutableGraph<PedigreeNode>(fullGraph);
		int nLinksRemoved=0;

		Map<Individual, Set<Individual>> ancestors = PedigreeUtils.ancestorsMap(p);
		for(Pair<Individual, Individual> marriage:p.marriages()) {
			Set<Individual> a0 = ancestors.get(marriage.getFirst());
			Set<Individual> a1 = ancestors.get(marriage.getSecond());
			// Only marriages whose partners share an ancestor, which form a loop in the pedigree,
			// get an edge cut; other couples leave both copies unchanged.
			if(!CollUtils.intersects(a0, a1)) continue; // then do nothing
			nLinksRemoved++;

			PedigreeNode hNode0 = PedigreeNode.createHaplotypeNode(marriage.getFirst());
			PedigreeNode hNode1 = PedigreeNode.createHaplotypeNode(marriage.getSecond());
			PedigreeNode iNode0 = PedigreeNode.createInheritanceNode(marriage.getFirst());
			PedigreeNode iNode1 = PedigreeNode.createInheritanceNode(marriage.getSecond());

			// g0 loses the first partner's haplotype–inheritance edge and g1 the second partner's,
			// so each copy breaks the loop on a different side; that edge exists only when the
			// partner is a child, which is when processChild adds it.
			if(g0.hasEdge(hNode0, iNode0))
				g0.removeEdge(hNode0, iNode0);

			if(g1.hasEdge(hNode1, iNode1))
				g1.removeEdge(hNode1, iNode1);
		}

		LogInfo.logs("Number of links removed:" + nLinksRemoved);


		if(!Graphs.isTree(g0)) {
			System.out.println("G0 is not a tree:");
			// Splits the list's text at each ")," so that each node prints on its own line.
			System.out.println((""+printACycle(g0)).replaceAll("[)],", "\n"));;
		}
		if(!Graphs.isTree(g1)) {
			System.out.println("G1 is not a tree:");
			System.out.println(printACycle(g1));
		}

		// Both copies must be trees; the printouts above show a cycle before the exception.
		if(!Graphs.isTree(g0)||!Graphs.isTree(g1)) 
			throw new RuntimeException(); // both decomposed graphs must be trees

		List<Graph<PedigreeNode>> result = new ArrayList<Graph<PedigreeNode>>(2);
		result.add(g0);
		result.add(g1);
		return result;

	}

	/**
	 * Returns a cycle in the graph or null if the graph is a tree
	 */
	@Deprecated
	public static <V> List<V> printACycle(Graph<V> graph) {
		Set<V> visited = new HashSet<V>();
		// Depth-first search from an arbitrary vertex; only that vertex's connected component is
		// searched, so a cycle elsewhere yields null.
		return printACycle(null, CollUtils.pick(graph.vertexSet()), graph, visited);
	}

	@Deprecated
	public static <V> List<V> printACycle(V caller, V current, Graph<V> graph, Set<V> visited) {

		// Reaching an already visited vertex over an edge other than the one just used closes a
		// cycle. The list starts with that vertex, and each returning frame appends its own
		// vertex, so the result also holds the path back to the start vertex.
		if(visited.contains(current)) {
			return Collections.singletonList(current);
		}
		visited.add(current);
		List<V> tmp = null;
		for(V nbh:graph.nbrs(current)) {
			// Skipping the caller stops the edge just walked from being counted as a cycle.
			if(caller!=null&&caller.equals(nbh)) continue;
			if((tmp=printACycle(current, nbh, graph, visited))!=null) {
				// a visited node was reached: append the current node to the path found so far
				List<V> result = new ArrayList<V>();
				result.addAll(tmp);
				result.add(current);
				return result;
			};

		}
		return null;

	}

	public static void addAlleleFactors(Pedigree p, FactorEncodings encs, MSFactorGraph<PedigreeNode> f) {

		for(Individual i:p.individuals()) {
			PedigreeNode haplotypeNode = PedigreeNode.createHaplotypeNode(i);
			for(int chrFrom=0;chrFrom<2;chrFrom++) {
				PedigreeNode alleleNode = PedigreeNode.createAlleleNode(i,chrFrom);
				// Each individual gets two allele nodes, chrFrom 0 and 1, each joined to its
				// haplotype by the encoding that chrFrom selects.
				encs.addBinary(f, haplotypeNode, alleleNode, chrFrom);
			}	
		} 
	}

	public static void addAllelePresenceFactors(Pedigree p, FactorEncodings encs, MSFactorGraph<PedigreeNode> f) {
		for(Individual i:p.individuals()) {
			PedigreeNode haplotypeNode = PedigreeNode.createHaplotypeNode(i);
			for(int code=0;code<2;code++) {
				PedigreeNode allelePresenceIndic =
						PedigreeNode.createAllelePresenceNode(i, code);
				// Two presence indicators per individual, code 0 and code 1, each joined to the
				// haplotype with the matching encoding.
				encs.addBinary(f, haplotypeNode, allelePresenceIndic, code);
			}	
		} 
	}

	/**
	 * Add factors for genotypes using {@link Genotype#getUnaryFactor()}
	 */
	public static void addGenotypeFactors(Pedigree p, Genotypes genotypes, MSFactorGraph<PedigreeNode> f) {
		for(Individual i:p.individuals()) {
			PedigreeNode haplotypeNode = PedigreeNode.createHaplotypeNode(i);

			// Individuals with no genotype get no evidence factor; their haplotypes are
			// constrained only through other factors.
			if(genotypes.genotypedIndividuals().contains(i)) { // add genotypes
				Genotype genotype = genotypes.getGenotype(i);
				f.addUnary(haplotypeNode, genotype.getUnaryFactor());
			}

		}

	}

	public static void addInheritanceFactors(RegularPedigree p, 
			MSFactorGraph<PedigreeNode> f,
			FactorEncodings encodings) {
		for(Pair<Individual, Individual> marriage:p.marriages()) {

			List<Individual> children = p.children(marriage);
			// One child links the parent haplotypes straight to its inheritance node; otherwise a
			// shared marriage node sits between them. An empty child list takes the else branch,
			// which still adds the marriage node and its two parent factors.
			if(children.size()==1) {
				processSingleChild(CollUtils.pick(children),marriage,f,encodings);	
			} else {
				processMultipleChild(children,marriage,f,encodings);
			}
		}
	}
	public static void addSimpleFounderFactors(RegularPedigree p,double[][] factor, MSFactorGraph<PedigreeNode> f) {
		for(Individual i:p.founders())
			f.addUnary(PedigreeNode.createHaplotypeNode(i), factor);
	}

	public static void addIndependentRecombFactors(RegularPedigree p, MSFactorGraph<PedigreeNode> f,int genomeSize) {
		// A flat 0.5/0.5 table at every site; the same array is shared by every recombination
		// node.
		double[][] factor = new double[genomeSize][2];
		for(int i=0;i<genomeSize;i++)
			for(int j=0;j<2;j++)
				factor[i][j] = 0.5;

		for(Individual i:p.individuals()) {
			// Founders have no parents and get no recombination nodes; each non-founder gets two,
			// for parent 0 and parent 1.
			if(p.founders().contains(i)) continue;

			for(int parent=0;parent<2;parent++) {
				f.addUnary(PedigreeNode.createRecombNode(i,parent),factor);
			}
		}
	}

	public static  double[][] getUniformHardyWeinbergDistribution(int nSites, FactorEncodings enc, double p) {
		// Only the codes reached by the four (a0, a1) pairs are filled; any other entry stays 0.
		// With p = 0.5 each of the four gets 0.25.
		double[] values = new double[enc.nHaplotypes()];

		for(int a0=0;a0<2;a0++) {
			for(int a1=0;a1<2;a1++) {
				values[enc.haplotypeCode(a0, a1)] = hwHaplotype(a0, a1, p);
			}

		}

		return FactorUtils.simpleUnary(values, nSites);
	}





	/**
	 * returns distribution[site][code]
	 */
	public static double[][] getEstimatedHardWeinbergDistribution(Genotypes data) {
		double[][] result = new double[data.genomeSize()][];

		// Each site uses its own frequency of allele 0; for example, p = 0.8 gives (0,0) 0.64,
		// (1,1) 0.04, and 0.16 for each mixed order, summing to 1.
		double[] ps = data.getFrequenciesOfZeroes();

		for(int site=0;site<data.genomeSize();site++) {
			double[] values = new double[data.getFactorEncodings().nHaplotypes()];

			for(int a0=0;a0<2;a0++) {
				for(int a1=0;a1<2;a1++) {
					values[data.getFactorEncodings().haplotypeCode(a0, a1)] = hwHaplotype(a0, a1, ps[site]);
				}

			}
			result[site] = values;
		}
		return result;
	}

	public static double hwHaplotype(int a0, int a1, double freqForZero) {
		// Alleles above 1 are rejected.
		if(a0>=2||a1>=2)
			throw new RuntimeException();

		if(a0==a1&&a0==0) return freqForZero*freqForZero;
		else if(a0==a1&&a0==1) return (1-freqForZero)*(1-freqForZero);
		else {
			// Each ordered mixed pair, (0,1) or (1,0), gets p(1-p) on its own, so the four values
			// sum to 1.
			return (freqForZero)*(1-freqForZero);
		}
	}


	private static  void processMultipleChild(List<Individual> children,
			Pair<Individual, Individual> marriage, 
			MSFactorGraph<PedigreeNode> f,
			FactorEncodings encodings) {
		// The first partner fills i and the second fills i2, so the partner order decides node
		// equality.
		PedigreeNode marriageNode = 
				PedigreeNode.createMarriageNode(marriage.getFirst(), marriage.getSecond());
		for(int parent=0;parent<2;parent++) {
			PedigreeNode parentHaplo = PedigreeNode.createHaplotypeNode
					(parent == 0? marriage.getFirst(): marriage.getSecond());
			// The parent index 0 or 1 selects the encoding for the first or the second partner.
			encodings.addBinary(f,marriageNode, parentHaplo,parent);
		}

		for(Individual child:children) {
			processChild(child, f,encodings);		

			PedigreeNode inhNode = PedigreeNode.createInheritanceNode(child);

			// Uses the two-argument encoding, without a parent index, to join the marriage node to
			// each child's inheritance node.
			encodings.addBinary(f,marriageNode, inhNode);

		}
	}

	private static  void processSingleChild(Individual child, 
			Pair<Individual, Individual> marriage, MSFactorGraph<PedigreeNode> f,
			FactorEncodings encodings) {
		processChild(child, f,encodings);	
		PedigreeNode inhNode = PedigreeNode.createInheritanceNode(child);
		for(int parent=0;parent<2;parent++) {
			PedigreeNode parentHaplo = PedigreeNode.createHaplotypeNode
					(parent == 0? marriage.getFirst(): marriage.getSecond());
			encodings.addBinary(f,parentHaplo, inhNode,parent);
		}
	}

	private static void processChild(Individual child, MSFactorGraph<PedigreeNode> f,
			FactorEncodings encodings) {
		PedigreeNode inhNode = PedigreeNode.createInheritanceNode(child);
		PedigreeNode hapNode = PedigreeNode.createHaplotypeNode(child);

		// Joins the child's inheritance node to its own haplotype and to two recombination nodes,
		// which hold the flat priors from addIndependentRecombFactors.
		encodings.addBinary(f,inhNode, hapNode);
		for(int chrFrom=0;chrFrom<2;chrFrom++) {
			PedigreeNode recombNode = PedigreeNode.createRecombNode(child, chrFrom);
			encodings.addBinary(f,inhNode,recombNode, chrFrom);
		}
	}

	public static void addDiseaseFactor(int genomeSize, MSFactorGraph<PedigreeNode> f, int number) {

		double[][] factor0 = new double[genomeSize][2];
		// For example, genomeSize 100 gives state 0 a weight of 0.99 and state 1 a weight of 0.01
		// at every site of disease node 0.
		double epsilon = 1d/genomeSize;
		for(int i=0;i<genomeSize;i++) {
			factor0[i][0] = 1-epsilon;
			factor0[i][1] = +epsilon;
		}
		f.addUnary(PedigreeNode.createDiseaseNode(0), factor0);

		// 1 keeps disease node 0 only, 2 adds node 1 with a flat 0.5 table, and any other value
		// throws.
		switch(number) {
		case 1:
			break;
		case 2:
			double[][] factor1 = new double[genomeSize][2];
			for(int i=0;i<genomeSize;i++)
				for(int j=0;j<2;j++)
					factor1[i][j] = 0.5;

			f.addUnary(PedigreeNode.createDiseaseNode(1), factor1);
			break;
		default:
			throw new RuntimeException();
		}

	}

}
