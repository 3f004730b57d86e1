/*
 * Cognate sets by id, each a derivation tree over the languages together with which of its words
 * are observed.
 */
package goblin;

import fig.basic.IOUtils;

import goblin.DerivationTree.DerivationNode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nuts.util.Arbre;

public class CognateSet implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Both maps are filled together by addCognate. Insertion order fixes the order of
	 * getCognateIds, and re-adding an id replaces its tree and tracker but keeps its place.
	 */
	private final Map<CognateId, Arbre<DerivationNode>> trees = new LinkedHashMap<CognateId, Arbre<DerivationNode>>();
	private final Map<CognateId, ObservationsTracker> observations = new LinkedHashMap<CognateId, ObservationsTracker>();

	public void addCognate(CognateId id, Arbre<DerivationNode> tree, ObservationsTracker obs) {
		trees.put(id, tree);
		observations.put(id, obs);
	}

	public int size() {
		return trees.size();
	}

	public Collection<CognateId> getCognateIds() {
		// A view backed by the tree map, not a copy: removing through it drops the tree but leaves
		// the observations.
		return trees.keySet();
	}

	public Arbre<DerivationNode> getTree(CognateId id) {
		return trees.get(id);
	}

	public ObservationsTracker getObs(CognateId id) {
		return observations.get(id);
	}

	/** The words of all the nodes of all the trees. */
	public Iterable<String> allWords() {
		// Nodes without a word are skipped; a word shared by several nodes is listed once per
		// node.
		List<String> result = new ArrayList<String>();
		for (Arbre<DerivationNode> tree : trees.values())
			for (Arbre<DerivationNode> node : tree.nodes())
				if (node.getContents().getWord() != null)
					result.add(node.getContents().getWord());
		return result;
	}

	public String toString(CognateId id) {
		// The id must have been added; otherwise get returns null and the call throws.
		return trees.get(id).deepToString();
	}

	public static void saveCognateSet(CognateSet cognateSet, String path) throws IOException {
		ObjectOutputStream oos = IOUtils.openBinOut(path);
		try {
			// Java serialization writes the whole object graph, so trees, nodes and trackers must
			// be serializable; the stream is closed even if writing fails.
			oos.writeObject(cognateSet);
		} finally {
			oos.close();
		}
	}

	public static CognateSet restoreCognateSet(String path) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = IOUtils.openBinIn(path);
		try {
			// A file holding another type fails here with a ClassCastException, after which the
			// stream is still closed.
			return (CognateSet) ois.readObject();
		} finally {
			ois.close();
		}
	}
}
