/*
 * Labelled ordered tree: each node owns a mutable label and a list of child subtrees. The
 * traversals, the yield and the bracketed toString all walk that list recursively.
 */
package nuts.util;

import java.util.ArrayList;
import java.util.List;

/** A labelled ordered tree; getChildren() is the live list of children. */
public class Tree<L> {
	private L label;
	private final List<Tree<L>> children;

	public Tree() {
		this(null);
	}

	public Tree(L label) {
		this(label, new ArrayList<Tree<L>>());
	}

	public Tree(L label, List<Tree<L>> children) {
		this.label = label;
		// Copies the given list, so later changes to the caller's list do not alter the tree; the
		// child trees themselves are shared.
		this.children = new ArrayList<Tree<L>>(children);
	}

	public L getLabel() {
		return label;
	}

	public void setLabel(L label) {
		this.label = label;
	}

	public List<Tree<L>> getChildren() {
		return children;
	}

	public boolean isLeaf() {
		return children.isEmpty();
	}

	/** Leaf labels, left to right. */
	public List<L> getYield() {
		List<L> result = new ArrayList<L>();
		// Pre-order visits leaves left to right, so (S (NP the dog) ran) gives [the, dog, ran].
		for (Tree<L> t : getPreOrderTraversal())
			if (t.isLeaf())
				result.add(t.getLabel());
		return result;
	}

	public List<Tree<L>> getPreOrderTraversal() {
		List<Tree<L>> result = new ArrayList<Tree<L>>();
		preOrder(result);
		return result;
	}

	private void preOrder(List<Tree<L>> result) {
		result.add(this);
		for (Tree<L> child : children)
			child.preOrder(result);
	}

	public List<Tree<L>> getPostOrderTraversal() {
		List<Tree<L>> result = new ArrayList<Tree<L>>();
		postOrder(result);
		return result;
	}

	private void postOrder(List<Tree<L>> result) {
		for (Tree<L> child : children)
			child.postOrder(result);
		// Children come before the node, so the root comes last.
		result.add(this);
	}

	/** All subtrees, root first. */
	public List<Tree<L>> toSubTreeList() {
		return getPreOrderTraversal();
	}

	/** Bracketed rendering, e.g. (S (NP the dog) ran). */
	@Override
	public String toString() {
		if (isLeaf())
			return String.valueOf(label);
		StringBuilder result = new StringBuilder("(").append(label);
		for (Tree<L> child : children)
			result.append(" ").append(child);
		return result.append(")").toString();
	}
}
