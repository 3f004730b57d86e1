/*
 * Static operations on pedigrees: writing one with genotypes and affection status to a text file,
 * viewing parent-child links as an undirected graph to split it into connected sub-pedigrees,
 * numbering generations per component, and collecting each individual's founder ancestors
 * parents-first. wfGenerations runs on sub-pedigrees built by subPedigree, which cut links leaving
 * the chosen set. The nested test program runs these on the pedigree from PediMain's getPedigree.
 */
package pedi;

import galvavia.algo.BlockingPriorities;

import fig.basic.IOUtils;
import fig.basic.LogInfo;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuts.io.IO;
import nuts.math.Graph;
import nuts.math.Graphs;
import nuts.util.CollUtils;

import pedi.io.PedigreeFileReader;
import pedi.main.PediMain;

/**
 * Utilities that act on pedigree structures
 */
public class PedigreeUtils {
	public static void main(final String[] args) {
		IO.run(args, new PedigreeUtilsTest());
	}
	
	/**
	 * Each line holds family name, first name, parents' first names or 0, gender, affection (0
	 * unknown, 1 unaffected, 2 affected), then two raw codes per site; genders needs an entry for
	 * every individual.
	 */
	public static void pedigree2File(final File output, final RegularPedigree p, final Genotypes g,
			final Map<Individual, Boolean> d, final Map<Individual, Integer> genders) {
		final PrintWriter out = IOUtils.openOutHard(output);
		for (final Individual i : p.individuals()) {
			out.print(i.familyName + " " + i.firstName + " ");
			for (int pIdx = 0; pIdx < 2; pIdx++) {
				final Individual parent = p.parent(i, pIdx);
				out.print((parent == null ? "0" : parent.firstName) + " ");
			}
			out.print("" + genders.get(i).toString() + " ");
			final Boolean aff = d.get(i);
			if (aff == null) {
				out.print("0 ");
			} else {
				out.print(aff ? "2" : "1");
			}
			out.print("  ");
			// Held-out individuals are not in genotypedIndividuals, so they print as 0 0 at every
			// site.
			if (g.genotypedIndividuals().contains(i)) {
				final BiAllelicDiploidGenotype cast = (BiAllelicDiploidGenotype) g.getGenotype(i);
				for (int idx = 0; idx < g.genomeSize(); idx++) {
					// Adding 1 undoes the shift in getHeldoutHaplotype, restoring raw codes 0, 1
					// and 2.
					out.print("" + (1 + cast.getHeldoutHaplotype(idx, 0)) +
							" " + (1 + cast.getHeldoutHaplotype(idx, 1)) + "  ");
				}
			} else {
				for (int idx = 0; idx < g.genomeSize(); idx++) {
					out.print("0 0  ");
				}
			}
			out.println();
		}
		out.close();
	}
	
	public static class PedigreeUtilsTest extends PediMain {
		@Override
		public void run() {
			final RegularPedigree p = getPedigree();
			final Map<Individual, Integer> wfGens = PedigreeUtils.wfGenerations(p);
			System.out.println("Detected WF Gens: " + wfGens);
			final Map<Integer, Set<Individual>> inverse = CollUtils.invert(wfGens);
			final Set<Individual> subset = new HashSet<Individual>();
			// After shifting, generation 0 is the youngest layer, so this keeps the three youngest
			// generations.
			for (int gen = 0; gen < 3; gen++) {
				final Set<Individual> inGen = inverse.get(gen);
				if (inGen != null) {
					subset.addAll(inGen);
				}
			}
			
			final RegularPedigree subp = RegularPedigree.getRegularPedigree(subPedigree(p, subset));
			final Map<Individual, Integer> wfGens2 = PedigreeUtils.wfGenerations(subp);
			System.out.println(wfGens2);
			System.out.println("ccs=" + PedigreeUtils.connectedComponents(subp));
		}
	}
	
	public static RegularPedigree getSimExample() {
		final PedigreeFileReader reader = new PedigreeFileReader();
		reader.read(IO.fileFromResource("pedi/simulator/sim.ped"));
		return RegularPedigree.getRegularPedigree(reader.getPedigree());
	}
	
	public static Set<Set<Individual>> connectedComponents(final RegularPedigree p) {
		return Graphs.connectedComponents(toGraph(p));
	}
	
	public static List<Pedigree> connectedSubpedigrees(final RegularPedigree p) {
		final Set<Set<Individual>> ccs = connectedComponents(p);
		final List<Pedigree> result = new ArrayList<Pedigree>();
		for (final Set<Individual> cc : ccs) {
			result.add(subPedigree(p, cc));
		}
		return result;
	}
	
	public static Pedigree subPedigree(final Pedigree p, final Set<Individual> subset) {
		if (!p.individuals().containsAll(subset)) {
			throw new RuntimeException();
		}
		return new SimplePedigree(new Pedigree() {
			@Override
			public Individual parent(final Individual i, final int index) {
				if (!subset.contains(i)) {
					throw new RuntimeException();
				}
				final Individual ori = p.parent(i, index);
				// A parent outside the subset comes back as null, so that individual is a founder
				// inside the sub-pedigree.
				if (subset.contains(ori)) {
					return ori;
				} else {
					return null;
				}
			}
			
			@Override
			public Collection<Individual> individuals() {
				return subset;
			}
		});
	}
	
	/**
	 * Interpret as link between parent and child-> undirected graph
	 */
	public static Graph<Individual> toGraph(final RegularPedigree p) {
		
		return new Graph<Individual>() {
			private static final long serialVersionUID = 1L;
			
			@Override
			public Set<Individual> nbrs(final Individual node) {
				// Neighbours are rebuilt on every call, so each hasEdge does a full neighbour
				// scan.
				final Set<Individual> nbrs = new HashSet<Individual>();
				for (int pIdx = 0; pIdx < 2; pIdx++) {
					final Individual parent = p.parent(node, pIdx);
					if (parent != null) {
						nbrs.add(parent);
					}
				}
				
				for (final Individual child : p.children(node)) {
					nbrs.add(child);
				}
				return nbrs;
			}
			
			@Override
			public boolean hasEdge(final Individual node1, final Individual node2) {
				return nbrs(node1).contains(node2);
			}
			
			@Override
			public Set<Individual> vertexSet() {
				return new HashSet<Individual>(p.individuals());
			}
		};
	}
	
	/**
	 * Gives each individual a level where every parent sits exactly one above its child, shifted
	 * so each component's minimum is 0, or returns null if any component has no such numbering:
	 * with child C at 0 and parents P, Q at 1, Q also being P's parent would need level 2.
	 */
	public static Map<Individual, Integer> wfGenerations(final RegularPedigree p) {
		final Map<Individual, Integer> result = new HashMap<Individual, Integer>();
		for (final Pedigree subp : connectedSubpedigrees(p)) {
			final Map<Individual, Integer> current = _connectedWFGenerations(RegularPedigree.getRegularPedigree(subp));
			if (current == null) {
				return null;
			}
			result.putAll(current);
		}
		return result;
	}
	
	private static Map<Individual, Integer> _connectedWFGenerations(final RegularPedigree subp) {
		final Map<Individual, Integer> result = new HashMap<Individual, Integer>();
		
		// The walk starts at an arbitrary member at level 0; the shift removes the dependence on
		// that choice.
		if (_WFGenerations(subp, CollUtils.pick(subp.individuals()), null, 0, result)) {
			return shift(result);
		} else {
			return null;
		}
	}
	
	private static Map<Individual, Integer> shift(final Map<Individual, Integer> result) {
		final int min = Collections.min(result.values());
		for (final Individual i : new ArrayList<Individual>(result.keySet())) {
			result.put(i, result.get(i) - min);
		}
		return result;
	}
	
	private static boolean _WFGenerations(final RegularPedigree p, final Individual current, final Individual caller,
			final int currentGen, final Map<Individual, Integer> result) {
		// A revisit succeeds only if the new path implies the same level, which is how conflicts
		// are found.
		if (result.containsKey(current)) {
			return result.get(current) == currentGen;
		}
		result.put(current, currentGen);
		
		// Recursive call to WF generations
		for (int pIdx = 0; pIdx < 2; pIdx++) {
			final Individual parent = p.parent(current, pIdx);
			// Skipping the caller avoids walking straight back along the edge just used; recursion
			// depth can reach the component size.
			if (parent != null && !parent.equals(caller)) {
				if (!_WFGenerations(p, parent, current, currentGen + 1, result)) {
					return false;
				}
			}
		}
		for (final Individual child : p.children(current)) {
			if (!child.equals(caller)) {
				if (!_WFGenerations(p, child, current, currentGen - 1, result)) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Each set holds founders only: a founder maps to itself and anyone else gets the union of its
	 * parents' sets.
	 */
	public static Map<Individual, Set<Individual>> ancestorsMap(final RegularPedigree p) {
		final Map<Individual, Set<Individual>> ancestors = new HashMap<Individual, Set<Individual>>();
		final BlockingPriorities<Individual> priorities = new BlockingPriorities<Individual>();
		for (final Individual i : p.individuals()) {
			// Founders start at 0 and others at 2, one per parent; each processed parent calls
			// removeBlock on its children, and the lookups below need both parents' sets already
			// stored.
			priorities.init(i, p.founders().contains(i) ? 0 : 2);
		}
		while (!priorities.isEmpty()) {
			final Individual i = priorities.popUnblocked();
			if (i == null) {
				throw new RuntimeException();
			}
			
			Set<Individual> currentAncestors;
			if (p.founders().contains(i)) {
				currentAncestors = Collections.singleton(i);
			} else {
				final Set<Individual> a0 = ancestors.get(p.parent(i, 0));
				final Set<Individual> a1 = ancestors.get(p.parent(i, 1));
				currentAncestors = new HashSet<Individual>(a0.size() + a1.size());
				currentAncestors.addAll(a0);
				currentAncestors.addAll(a1);
			}
			ancestors.put(i, currentAncestors);
			
			for (final Individual child : p.children(i)) {
				priorities.removeBlock(child);
			}
		}
		return ancestors;
	}
	
	public static void render(final File pedFile) {
		// Runs pedtodot on the file's name with the file's parent directory passed to IO.call; any
		// exception is only logged as a warning.
		try {
			IO.call("pedtodot " + pedFile.getName(), null, pedFile.getParentFile());
		} catch (final Exception e) {
			LogInfo.warning("Rendering does not work");
		}
	}
}
