/*
 * Scores candidate sound changes on the branches of a tree with exact inference. run loads a
 * cognate set, indexes every phoneme with the gap first, fills the background potential matrix and
 * lists every single-symbol change. It then turns each alignment column of each cognate into a
 * Site. Moments builds one tree graphical model per site over that cognate's tree, keeping the
 * pairwise moments from sum-product and summing the log partition functions into a log-likelihood.
 * For each non-root node of the union tree, peek adds a per-site log correction for inserting each
 * change on the branch above it, and the scores go to a file named after the taxon. The steps in
 * run must keep their order, because Moments reads p, the background matrix, parents and sites.
 */
package ru;

import ev.GreedyCognateInference;

import fig.basic.IOUtils;
import fig.basic.LogInfo;
import fig.basic.Option;
import fig.basic.Parallelizer;
import fig.basic.UnorderedPair;
import fig.exec.Execution;

import goblin.CognateId;
import goblin.CognateSet;
import goblin.DataPrepUtils;
import goblin.DerivationTree;
import goblin.ObservationsTracker;
import goblin.Taxon;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ma.MultiAlignment;

import nuts.io.IO;
import nuts.math.GMFct;
import nuts.math.Graph;
import nuts.math.MutableGraph;
import nuts.math.TreeSumProd;
import nuts.util.Arbre;
import nuts.util.CollUtils;
import nuts.util.Counter;
import nuts.util.Indexer;

/**
 * Scores every simple sound change on each branch of the union tree and
 * writes the scores to one file per branch.
 */

public final class PCPPrototype implements Runnable {

	@Option(required = true)
	public String cognateFile;

	/**
	 * Weight given to the change actually firing; the remaining 1 - soundChangePr goes to the
	 * phoneme staying the same (see changeProcess).
	 */
	@Option
	public double soundChangePr = 0.9;
	/**
	 * Unnormalized background potentials: indel for a gap paired with a phoneme, sub for two
	 * different phonemes, selfSub for a phoneme kept, delDel for gap to gap.
	 */
	@Option
	public double indelPot = 0.01, subPot = 0.05, selfSubPot = 1, delDel = 1;
	@Option
	public int nThreads = 1;

	private CognateSet pellenia = null;
	private Arbre<Taxon> globalTopo;
	private Map<Taxon, Taxon> parents;
	/**
	 * Per branch, keyed by the taxon at its bottom, the changes placed on it, ordered from the
	 * language upward.
	 */
	private Map<Taxon, List<SoundChange>> allSoundChanges = new HashMap<Taxon, List<SoundChange>>();
	/**
	 * For each cognate, one Site per alignment column, in column order; Moments keeps its moment
	 * list in the same order.
	 */
	private Map<CognateId, List<Site>> sites = new HashMap<CognateId, List<Site>>();
	private PhonemeEncodings p;

	public static class PhonemeEncodings {
		public static final char GAP = '.';
		public final int CODE_GAP;
		public final int N;
		public final Indexer<Character> index = new Indexer<Character>();

		/**
		 * Maps a phoneme to its global code; each Site keeps its own local numbering and converts
		 * through local2global.
		 */
		public int index(char phoneme) {
			return index.o2i(phoneme);
		}

		public char phone(int idx) {
			return index.i2o(idx);
		}

		public PhonemeEncodings(CognateSet cs) {
			// The gap is indexed before any word character, so it is always present even if no
			// word contains it.
			index.addToIndex(GAP);
			CODE_GAP = index.o2i(GAP);
			for (String word : cs.allWords()) {
				for (char c : word.toCharArray()) {
					if (!index.containsObject(c)) {
						index.addToIndex(c);
					}
				}
			}
			N = index.size();
		}
	}

	private List<SoundChange> getSoundChanges(Taxon bottomOfEdge) {
		return CollUtils.getNoNullList(allSoundChanges, bottomOfEdge);
	}

	private Taxon parent(Taxon node) {
		return parents.get(node);
	}

	/**
	 * Inserts at slot index, shifting later changes up; peek numbers its insertion slots over this
	 * same list.
	 */
	private void addSoundChange(SoundChange change, Taxon botLang, int index) {
		getSoundChanges(botLang).add(index, change);
	}

	/**
	 * Filled by createBackgroundProcess and indexed by global codes; it stays null before run
	 * reaches that call.
	 */
	private double[][] _backgrounProcess = null;

	/**
	 * p_{x,y}(i, j).
	 */
	private double backgroundProcess(int i, int j) {
		return _backgrounProcess[i][j];
	}

	/**
	 * Potential that a change takes top to bot. Example with soundChangePr 0.9 and change a > b:
	 * (a, b) gives 0.9; (a, a) gives 0.1; (c, c) gives 0.1 + 0.9 = 1.0 because apply leaves c
	 * unchanged; (c, d) gives 0.
	 */
	private double changeProcess(int topGlobalIndex, int botGlobalIndex, SoundChange change) {
		double result = 0;
		if (topGlobalIndex == botGlobalIndex) {
			result += (1 - soundChangePr);
		}
		if (botGlobalIndex == change.apply(topGlobalIndex)) {
			result += soundChangePr;
		}
		return result;
	}

	private void createBackgroundProcess() {
		_backgrounProcess = new double[p.N][p.N];
		for (int i = 0; i < p.N; i++) {
			for (int j = 0; j < p.N; j++) {
				// Gap to gap is tested before the diagonal, so the gap's diagonal gets delDel and
				// not selfSubPot.
				if (i == p.CODE_GAP && j == p.CODE_GAP) {
					_backgrounProcess[i][j] = delDel;
				}
				else if(i == j) {
					_backgrounProcess[i][j] = selfSubPot;
				}
				else if(i != p.CODE_GAP && j != p.CODE_GAP) {
					_backgrounProcess[i][j] = subPot;
				}
				else {
					_backgrounProcess[i][j] = indelPot;
				}
			}
		}
	}

	public static void main(String[] args) {
		IO.run(args, new PCPPrototype());
	}

	@Override
	public void run() {
		try {
			pellenia = CognateSet.restoreCognateSet(cognateFile);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		p = new PhonemeEncodings(pellenia);
		createBackgroundProcess();
		final List<SoundChange> changes = allSimpleSoundChanges(p);
		LogInfo.logs("Number of sound changes: " + changes.size());
		LogInfo.logs("Sound changes: " + changes);
		globalTopo = GreedyCognateInference.unionTree(pellenia);
		parents = Arbre.parents(globalTopo);
		LogInfo.logs(globalTopo.deepToString());
		for (CognateId id : pellenia.getCognateIds()) {
			sites.put(id, toSites(id));
		}


		LogInfo.logs("Computing full fwd-bwd..");
		final Moments moments = new Moments();
		LogInfo.logs("Initial:" + moments.logLikelihood);

		Parallelizer<Arbre<Taxon>> parallelizer = new Parallelizer<Arbre<Taxon>>(nThreads);
		// Each non-root node is one branch; the root is skipped because it has no parent edge.
		parallelizer.setPrimaryThread();
		parallelizer.process(globalTopo.nodes(), new Parallelizer.Processor<Arbre<Taxon>>() {
			public void process(Arbre<Taxon> x, int index, int count, boolean log) {
				if (x.isRoot()) {
					return;
				}
				LogInfo.logs("Processing " + x.getContents());
				Counter<String> c = new Counter<String>();
				for (SoundChange change : changes) {
					// Slot 0 places the change at the bottom of the branch, just above the taxon.
					c.setCount(change + "@" + x.getContents(),
							moments.peek(change, x.getContents(), 0));
				}
				PrintWriter out = IOUtils.openOutHard(Execution.getFile(x
						.getContents().toString()));
				for (String s : c) {
					out.println(s + "\t" + c.getCount(s));
				}
				out.close();
			}
		});
	}

	public class Moments {
		/**
		 * For each cognate, one moments object per site, in the same order as sites.get(id).
		 */
		private final Map<CognateId, List<GMFct<TreeLocation>>> moments = new HashMap<>();
		private double logLikelihood = 0;

		public Moments() {
			for (CognateId id : pellenia.getCognateIds()) {
				GraphicalModelTemplate template = getGMTemplate(id);
				List<GMFct<TreeLocation>> list = new ArrayList<GMFct<TreeLocation>>();
				moments.put(id, list);
				for (Site site : sites.get(id)) {
					TreeSumProd<TreeLocation> tsp = new TreeSumProd(
							template.createGraphicalModel(site));
					list.add(tsp.moments());
					// Log partition functions add up because sites and cognates are modeled as
					// independent, so logLikelihood is the total over all of them.
					logLikelihood += tsp.logZ();
				}
			}
		}

		/**
		 * Log likelihood obtained by inserting change between top and bot,
		 * corrected over the cognate sets whose graph contains both locations.
		 */
		public double peek(SoundChange change, TreeLocation top, TreeLocation bot) {
			double correction = 0;

			for (CognateId id : pellenia.getCognateIds()) {
				// The graph is taken from the first site because every site of a cognate uses the
				// same template graph; cognates whose tree lacks either location add no
				// correction.
				if (!hasBothBranches(moments.get(id).get(0).graph().vertexSet(),
						top, bot)) {
					continue;
				}

				List<GMFct<TreeLocation>> momentList = moments.get(id);
				List<Site> siteList = sites.get(id);

				for (int siteIdx = 0; siteIdx < siteList.size(); siteIdx++) {
					GMFct<TreeLocation> currentMoment = momentList.get(siteIdx);
					Site currentSite = siteList.get(siteIdx);
					double[][] sumMiniBranch = computeSumMiniBranch(change,
							currentSite);

					double sum = 0;
					for (int topLocalIdx = 0; topLocalIdx < currentSite.siteIndexer
							.size(); topLocalIdx++) {
						int topGlobalIdx = currentSite
								.local2global(topLocalIdx);
						for (int botLocalIdx = 0; botLocalIdx < currentSite.siteIndexer
								.size(); botLocalIdx++) {
							int botGlobalIdx = currentSite
									.local2global(botLocalIdx);
							// Each state pair's moment is weighted by the mini-branch value
							// divided by the background potential on that edge, and the log of the
							// weighted sum is added per site.
							sum += currentMoment.get(top, bot, topLocalIdx,
									botLocalIdx)
									* sumMiniBranch[topLocalIdx][botLocalIdx]
									/ backgroundProcess(topGlobalIdx,
											botGlobalIdx);
						}
					}
					correction += Math.log(sum);
				}
			}
			return logLikelihood + correction;
		}

		public double peek(SoundChange change, Taxon branchBottom, int index) {
			List<SoundChange> currentChangeList = getSoundChanges(branchBottom);

			// Slots run from the language upward. Slot 0 starts at the taxon itself, and slot k
			// starts at the top end of change k-1. The slot ends at the bottom end of change k, or
			// at the parent when k equals the list size. With an empty list, index 0 spans the
			// whole edge from the taxon to its parent.
			TreeLocation bot = index == 0 ? new TreeLocation(branchBottom)
					: new TreeLocation(currentChangeList.get(index - 1), false);
			TreeLocation top = ((index == currentChangeList.size()) ? new TreeLocation(
					parent(branchBottom)) : new TreeLocation(
					currentChangeList.get(index), true));

			return peek(change, top, bot);
		}

		private boolean hasBothBranches(Set<TreeLocation> vertexSet,
				TreeLocation top, TreeLocation bot) {
			if (!vertexSet.contains(top)) {
				return false;
			}
			if (!vertexSet.contains(bot)) {
				return false;
			}
			return true;
		}

		/**
		 * result[x][y] = sum_{v,w} p_{x,v} c_{v,w} p_{w,y}, where c is the
		 * change process and p the background process.
		 */
		private double[][] computeSumMiniBranch(SoundChange change, Site site) {
			int N = site.siteIndexer.size();
			double[][] result = new double[N][N];
			double[][] interm = new double[N][N];
			for (int v = 0; v < N; v++) {
				for (int y = 0; y < N; y++) {
					double sum = 0;
					for (int w = 0; w < N; w++) {
						sum += changeProcess(site.local2global(v),
								site.local2global(w), change)
								* backgroundProcess(site.local2global(w),
										site.local2global(y));
					}
					interm[v][y] = sum;
				}
			}
			for (int x = 0; x < N; x++) {
				for (int y = 0; y < N; y++) {
					double sum = 0;
					for (int v = 0; v < N; v++) {
						sum += backgroundProcess(site.local2global(x),
								site.local2global(v)) * interm[v][y];
					}
					result[x][y] = sum;
				}
			}
			return result;
		}
	}

	/**
	 * One alignment column: local state indices for the observed leaves, plus the local-to-global
	 * phoneme mapping that gives the node variables their state space.
	 */
	public static final class Site {
		public final Map<Taxon, Integer> valueAtLeaves;
		/**
		 * Map: local to global position.
		 */
		public final Indexer<Integer> siteIndexer;

		public int local2global(int localIndex) {
			return siteIndexer.i2o(localIndex);
		}

		public int global2local(int globalIndex) {
			return siteIndexer.o2i(globalIndex);
		}

		public Site(Map<Taxon, Integer> valueAtLeaves, Indexer<Integer> indexer) {
			this.valueAtLeaves = valueAtLeaves;
			this.siteIndexer = indexer;
		}
	}

	private List<Site> toSites(CognateId id) {
		List<Site> result = new ArrayList<Site>();
		MultiAlignment msa = MultiAlignment
				.fullInducedMultiAlignment(pellenia.getTree(id));
		MultiAlignment.LinearizedAlignmentMatrix lam = msa.createAlignmentMatrix();
		for (int col = 0; col < lam.nCols(); col++) {
			result.add(toSite(lam, col, pellenia.getObs(id)));
		}
		return result;
	}

	private Site toSite(MultiAlignment.LinearizedAlignmentMatrix lam, int col, ObservationsTracker obs) {
		Map<Taxon, Integer> valuesAtLeaves = new HashMap<Taxon, Integer>();
		Indexer<Integer> indexer = new Indexer<Integer>();
		// Every site's state space starts with the gap, so the gap is always a local state. For
		// example, a column of 'a', '.', 'a', 'k' yields three local states: gap, a and k.
		indexer.addToIndex(p.CODE_GAP);
		for (int row = 0; row < lam.nRows(); row++) {
			Taxon lang = lam.langAt(row);
			int currentGlobalIndex = p.index.o2i(lam.charAt(row, col));
			if (!indexer.containsObject(currentGlobalIndex)) {
				indexer.addToIndex(currentGlobalIndex);
			}
			int currentLocalIndex = indexer.o2i(currentGlobalIndex);
			// Symbols of unobserved rows still enlarge the state space, but only observed
			// languages get evidence in valueAtLeaves.
			if (obs.isObserved(lam.langAt(row))) {
				valuesAtLeaves.put(lang, currentLocalIndex);
			}
		}
		return new Site(valuesAtLeaves, indexer);
	}

	private GraphicalModelTemplate getGMTemplate(CognateId id) {
		Arbre<DerivationTree.DerivationNode> t = pellenia.getTree(id);
		return new GraphicalModelTemplate(DataPrepUtils.arbreDeriv2Lang(t));
	}

	/**
	 * Creates graphical models for fast enumeration of moments without gibbs.
	 */
	private final class GraphicalModelTemplate {
		/**
		 * Built once per cognate from its tree and shared by every site's model; only the
		 * potentials differ between sites.
		 */
		private final MutableGraph<TreeLocation> graph = new MutableGraph<TreeLocation>();

		public GMFct<TreeLocation> createGraphicalModel(final Site site) {
			final int varSize = site.siteIndexer.size();
			return new GMFct<TreeLocation>() {
				public double get(TreeLocation tl1, TreeLocation tl2, int s1,
						int s2) {
					// An edge joining the two ends of the same change uses the change potential,
					// oriented so that top is the state at the top endpoint; every other edge uses
					// the background potential.
					if (tl1.isChangePoint() && tl2.isChangePoint()
							&& tl1.localizedChange.equals(tl2.localizedChange)) {
						SoundChange change = tl1.localizedChange;
						int topGlobalIndex = site
								.local2global(tl1.isBottomEndPointOfChange ? s2
										: s1);
						int botGlobalIndex = site
								.local2global(tl1.isBottomEndPointOfChange ? s1
										: s2);
						return changeProcess(topGlobalIndex, botGlobalIndex,
								change);
					}
					return backgroundProcess(site.local2global(s1),
							site.local2global(s2));
				}

				public double get(TreeLocation tl, int s) {
					// Observed leaves are clamped to their recorded state with a 0/1 indicator;
					// every other node has a potential of 1.
					if (tl.isSpeciationPoint()
							&& site.valueAtLeaves.keySet().contains(
									tl.speciationPoint)) {
						return (s == site.valueAtLeaves.get(tl.speciationPoint) ? 1
								: 0);
					}
					return 1;
				}

				public Graph graph() {
					return graph;
				}

				public int nStates(TreeLocation node) {
					// Every node in the graph shares the site's state count.
					return varSize;
				}
			};
		}

		public GraphicalModelTemplate(Arbre<Taxon> arbre) {
			for (Arbre<Taxon> node : arbre.nodes()) {
				if (node.isRoot()) {
					continue;
				}
				processEdgesBetween(node.getContents(), (Taxon) node.getParent()
						.getContents(), getSoundChanges(node.getContents()));
			}
		}

		private void processEdgesBetween(Taxon language, Taxon parent,
				List<SoundChange> changes) {
			// Builds the chain language, then for each change its bottom end and its top end, and
			// finally the parent; the two ends of a change are joined by their own edge.
			TreeLocation prev = new TreeLocation(language);
			for (SoundChange change : changes) {
				TreeLocation bottomOfSoundChange = new TreeLocation(change,
						true);
				TreeLocation topOfSoundChange = new TreeLocation(change, false);

				graph.addEdge(new UnorderedPair<TreeLocation, TreeLocation>(prev,
						bottomOfSoundChange));
				graph.addEdge(new UnorderedPair<TreeLocation, TreeLocation>(
						topOfSoundChange, bottomOfSoundChange));
				prev = topOfSoundChange;
			}
			graph.addEdge(new UnorderedPair<TreeLocation, TreeLocation>(prev,
					new TreeLocation(parent)));
		}
	}

	/**
	 * Lists each ordered pair of different indexed symbols, so N symbols give N(N-1) changes. For
	 * example, {., a, b} gives six changes, including a > . (a deletion) and . > a (an insertion).
	 */
	public static List<SoundChange> allSimpleSoundChanges(PhonemeEncodings p) {
		Set<Character> allChars = p.index.objects();
		List<SoundChange> result = new ArrayList<SoundChange>();
		for (Character src : allChars) {
			for (Character dest : allChars) {
				if (src != dest
						&& !(src == PhonemeEncodings.GAP && dest == PhonemeEncodings.GAP)) {
					result.add(new SimpleSoundChange(src, dest, p));
				}
			}
		}
		return result;
	}

	public static final class SimpleSoundChange implements SoundChange {
		/**
		 * Global phoneme codes from p, not characters.
		 */
		private final int src, dest;
		private final PhonemeEncodings p;

		public SimpleSoundChange(char src, char dest, PhonemeEncodings p) {
			this.p = p;
			this.src = p.index(src);
			this.dest = p.index(dest);
		}

		@Override
		public int apply(int c) {
			if (c == src)
				return dest;
			return c;
		}

		@Override
		public String toString() {
			return p.phone(src) + " > " + p.phone(dest);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + dest;
			result = prime * result + src;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			SimpleSoundChange other = (SimpleSoundChange) obj;
			if (dest != other.dest)
				return false;
			if (src != other.src)
				return false;
			return true;
		}

		@Override
		public int compareTo(SoundChange other) {
			// Orders by source code, then by destination code; the other change must also be a
			// SimpleSoundChange.
			SimpleSoundChange o = (SimpleSoundChange) other;
			if (src != o.src)
				return src - o.src;
			return dest - o.dest;
		}
	}

	/**
	 * Builds a one-cognate example: a root "top" with two observed leaves, "bot" and "bot2". Each
	 * of the three words is "b.", derived from the root's word through the alignment {0, 1}.
	 */
	public static CognateSet createSimpleCognateSet() {
		CognateSet result = new CognateSet();
		CognateId id = new CognateId("cog1");
		Taxon top = new Taxon("top");
		Taxon bot = new Taxon("bot");
		Taxon bot2 = new Taxon("bot2");
		String topW = "b.";
		String botW = "b.";
		String botW2 = "b.";
		ObservationsTracker track = new ObservationsTracker(Arrays.asList(bot,
				bot2));
		DerivationTree.DerivationNode topdn = new DerivationTree.DerivationNode(top, topW);
		DerivationTree.DerivationNode botdn = new DerivationTree.DerivationNode(bot, botW,
				new DerivationTree.Derivation(new int[] { 0, 1 }, topW, botW));
		DerivationTree.DerivationNode botdn2 = new DerivationTree.DerivationNode(bot2, botW2,
				new DerivationTree.Derivation(new int[] { 0, 1 }, topW, botW2));
		List<Arbre<DerivationTree.DerivationNode>> children = Arrays.asList(Arbre.arbre(botdn),
				Arbre.arbre(botdn2));
		Arbre<DerivationTree.DerivationNode> a = Arbre.arbre(topdn, children);
		result.addCognate(id, a, track);
		return result;
	}

	/**
	 * apply works on global phoneme codes.
	 */
	public static interface SoundChange extends Comparable<SoundChange> {
		int apply(int phoneme);
	}
}
