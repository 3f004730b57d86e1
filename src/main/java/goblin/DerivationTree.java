/*
 * Trees of words (one node per language) where each non-root word carries its derivation from the
 * parent's word, plus the lineaged view of the same tree in which every node also has a window
 * (the span of its word taking part in an alignment move).
 */
package goblin;

import fig.basic.IOUtils;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

import nuts.util.Arbre;

public class DerivationTree {

	/**
	 * How bottom derives from top: ancestors[i] is the position in top of the character that
	 * bottom[i] comes from, or -1 if bottom[i] was inserted.
	 */
	public static class Derivation implements Serializable {
		private static final long serialVersionUID = 1L;
		private final int[] ancestors;
		private final String top, bottom;

		public Derivation(int[] ancestors, String top, String bottom) {
			this.ancestors = ancestors;
			this.top = top;
			this.bottom = bottom;
		}

		public String getCurrentWord() {
			return bottom;
		}

		public int[] getAncestors() {
			return ancestors;
		}

		public String getTop() {
			return top;
		}
	}

	/** A language, its word (null if unknown) and the derivation of the word from the parent's (null at the root). */
	public static class DerivationNode implements Serializable {
		private static final long serialVersionUID = 1L;
		private final Taxon language;
		private final String word;
		private final Derivation derivation;

		public DerivationNode(Taxon language, String word) {
			this(language, word, null);
		}

		public DerivationNode(Taxon language, String word, Derivation derivation) {
			this.language = language;
			this.word = word;
			this.derivation = derivation;
		}

		public Taxon getLanguage() {
			return language;
		}

		public String getWord() {
			return word;
		}

		public Derivation getDerivation() {
			return derivation;
		}

		@Override
		public String toString() {
			return language + ":" + word;
		}
	}

	/** The positions start (included) to end (excluded) of a word. */
	public static class Window implements Serializable {
		private static final long serialVersionUID = 1L;
		public final int start, end;

		public Window(int start, int end) {
			this.start = start;
			this.end = end;
		}
	}

	public static class LineagedNode implements Serializable {
		private static final long serialVersionUID = 1L;
		private final DerivationNode derivationNode;
		private final Window window;

		public LineagedNode(DerivationNode derivationNode, Window window) {
			this.derivationNode = derivationNode;
			this.window = window;
		}

		public DerivationNode getDerivationNode() {
			return derivationNode;
		}

		public Window getWindow() {
			return window;
		}
	}

	/** The lineaged copy of the tree, each window covering its whole word. */
	public static Arbre<LineagedNode> fullLineage(Arbre<DerivationNode> tree) {
		DerivationNode node = tree.getContents();
		Arbre<LineagedNode> result = Arbre.arbre(new LineagedNode(node, new Window(0, node.getWord().length())));
		for (Arbre<DerivationNode> child : tree.getChildren())
			result.addLeaves(fullLineage(child));
		return result;
	}

	/** The derivation tree of a lineaged tree (windows dropped). */
	public static Arbre<DerivationNode> derivation(Arbre<LineagedNode> tree) {
		Arbre<DerivationNode> result = Arbre.arbre(tree.getContents().getDerivationNode());
		for (Arbre<LineagedNode> child : tree.getChildren())
			result.addLeaves(derivation(child));
		return result;
	}

	/** The node of the given language in the tree, or null. */
	public static Arbre<DerivationNode> findNodeByLangName(Arbre<DerivationNode> tree, Taxon lang) {
		for (Arbre<DerivationNode> node : tree.nodes())
			if (node.getContents().getLanguage().equals(lang))
				return node;
		return null;
	}

	public static Arbre<LineagedNode> findLineagedNodeByLangName(Arbre<LineagedNode> tree, Taxon lang) {
		for (Arbre<LineagedNode> node : tree.nodes())
			if (node.getContents().getDerivationNode().getLanguage().equals(lang))
				return node;
		return null;
	}

	public static void saveDerivation(List<Arbre<DerivationNode>> derivations, String path) throws IOException {
		ObjectOutputStream oos = IOUtils.openBinOut(path);
		oos.writeObject(derivations);
		oos.close();
	}
}
