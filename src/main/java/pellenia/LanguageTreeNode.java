/*
 * Node of a binary language tree. Leaves hold a label and a character sequence indexed by
 * alignment site, and interior nodes are built from two children whose parent links they set to
 * themselves. The neighbour and leaf tests read these links, and ordering compares timeDepth.
 */
package pellenia;

public class LanguageTreeNode implements Comparable<LanguageTreeNode> {
	private char[] sequence = null;
	private String label;

	private double timeDepth;
	private LanguageTreeNode parent = null;
	private LanguageTreeNode leftChild = null;
	private LanguageTreeNode rightChild = null;

	// leaf constructor
	public LanguageTreeNode(String label, char[] sequence) {
		this.label = label;
		this.sequence = sequence;
	}

	// interior node constructor
	public LanguageTreeNode(LanguageTreeNode left, LanguageTreeNode right) {
		label = "(left:" + left.label + ") (right:" + right.label;
		leftChild = left;
		rightChild = right;
		left.parent = this;
		right.parent = this;
	}
	
	public char getSequence(int index) {
		return sequence[index];
	}
	
	public char[] getSequence() {
		return sequence;
	}

	public void setParent(LanguageTreeNode parent) {
		this.parent = parent;
	}

	public LanguageTreeNode getParent() {
		return parent;
	}

	public LanguageTreeNode getLeftChild() {
		return leftChild;
	}

	public LanguageTreeNode getRightChild() {
		return rightChild;
	}

	/**
	 * True only for the parent or either child, compared by reference; null and every other node
	 * give false.
	 */
	public boolean isNbr(LanguageTreeNode node) {
		if (node == null)
			return false;
		if (!(node == parent || node == leftChild || node == rightChild))
			return false;
		return true;
	}

	public boolean isLeaf() {
		if (leftChild == null && rightChild == null)
			return true;
		return false;
	}

	/**
	 * Overloads rather than overrides Object.equals, so hash sets and maps of nodes still compare
	 * by identity.
	 */
	public boolean equals(LanguageTreeNode other) {
		return label.equals(other.label) && timeDepth == other.timeDepth;
	}

	@Override
	public int compareTo(LanguageTreeNode other) {
		// Sort by time depth
		if (timeDepth < other.timeDepth)
			return -1;
		if (timeDepth > other.timeDepth)
			return 1;
		return 0;
	}
}
