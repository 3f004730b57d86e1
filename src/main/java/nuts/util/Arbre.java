package nuts.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A node of a rooted tree, with a link to its parent; the node stands for its subtree. */
public class Arbre<T> implements Serializable {
	private static final long serialVersionUID = 1L;
	private T contents;
	private Arbre<T> parent = null;
	private final List<Arbre<T>> children = new ArrayList<Arbre<T>>();

	public Arbre(T contents) {
		this.contents = contents;
	}

	public Arbre(T contents, List<Arbre<T>> children) {
		this(contents);
		for (Arbre<T> child : children)
			addLeaves(child);
	}

	public static <T> Arbre<T> arbre(T contents) {
		return new Arbre<T>(contents);
	}

	public static <T> Arbre<T> arbre(T contents, List<Arbre<T>> children) {
		return new Arbre<T>(contents, children);
	}

	/** A new node holding contents, attached as the last child of parent. */
	public static <T> Arbre<T> arbre(T contents, Arbre<T> parent) {
		Arbre<T> result = new Arbre<T>(contents);
		parent.addLeaves(result);
		return result;
	}

	public T getContents() {
		return contents;
	}

	public void setContents(T contents) {
		this.contents = contents;
	}

	public Arbre<T> getParent() {
		return parent;
	}

	public boolean isRoot() {
		return parent == null;
	}

	public Arbre<T> root() {
		Arbre<T> current = this;
		while (!current.isRoot())
			current = current.parent;
		return current;
	}

	public List<Arbre<T>> getChildren() {
		return children;
	}

	/** Attaches each given node as the last child of this one. */
	@SafeVarargs
	public final void addLeaves(Arbre<T>... newChildren) {
		for (Arbre<T> child : newChildren) {
			child.parent = this;
			children.add(child);
		}
	}

	/** All the nodes of this subtree, parents before children. */
	public List<Arbre<T>> nodes() {
		List<Arbre<T>> result = new ArrayList<Arbre<T>>();
		addNodes(result);
		return result;
	}

	private void addNodes(List<Arbre<T>> result) {
		result.add(this);
		for (Arbre<T> child : children)
			child.addNodes(result);
	}

	public List<Arbre<T>> leaves() {
		List<Arbre<T>> result = new ArrayList<Arbre<T>>();
		for (Arbre<T> node : nodes())
			if (node.children.isEmpty())
				result.add(node);
		return result;
	}

	public List<T> leaveContents() {
		List<T> result = new ArrayList<T>();
		for (Arbre<T> leaf : leaves())
			result.add(leaf.contents);
		return result;
	}

	/** A copy of this subtree (new nodes, same contents); the copy is a root. */
	public Arbre<T> copy() {
		Arbre<T> result = new Arbre<T>(contents);
		for (Arbre<T> child : children)
			result.addLeaves(child.copy());
		return result;
	}

	@Override
	public String toString() {
		return String.valueOf(contents);
	}

	/** This subtree as (contents child1 child2 ...), a leaf as its contents. */
	public String deepToString() {
		if (children.isEmpty())
			return String.valueOf(contents);
		StringBuilder result = new StringBuilder("(").append(contents);
		for (Arbre<T> child : children)
			result.append(" ").append(child.deepToString());
		return result.append(")").toString();
	}

	/** Contents of each non-root node of the tree to the contents of its parent. */
	public static <T> Map<T, T> parents(Arbre<T> tree) {
		Map<T, T> result = new HashMap<T, T>();
		for (Arbre<T> node : tree.nodes())
			if (!node.isRoot())
				result.put(node.contents, node.parent.contents);
		return result;
	}

	public static <T> Arbre<T> tree2Arbre(Tree<T> tree) {
		Arbre<T> result = new Arbre<T>(tree.getLabel());
		for (Tree<T> child : tree.getChildren())
			result.addLeaves(tree2Arbre(child));
		return result;
	}

	public static <T> Tree<T> arbre2Tree(Arbre<T> arbre) {
		Tree<T> result = new Tree<T>(arbre.contents);
		for (Arbre<T> child : arbre.children)
			result.getChildren().add(arbre2Tree(child));
		return result;
	}

	public static <T> Arbre<String> arbreToArbreOfStrings(Arbre<T> arbre) {
		Arbre<String> result = new Arbre<String>(String.valueOf(arbre.contents));
		for (Arbre<T> child : arbre.children)
			result.addLeaves(arbreToArbreOfStrings(child));
		return result;
	}
}
