/*
 * Exposes a tree of linked LanguageTreeNodes through the Graph interface without storing edges.
 * Neighbours come from each node's parent and child links with absent links dropped, edge tests
 * defer to isNbr, and every call rebuilds the vertex set by a preorder walk from the root.
 */
package pellenia;

import java.util.Set;

import nuts.math.Graph;
import nuts.util.CollUtils;

public class LanguageTreeGraph implements Graph<LanguageTreeNode> {
	private static final long serialVersionUID = 1L;
	private LanguageTreeNode root;
	
	public LanguageTreeGraph(LanguageTreeNode root) {
		this.root = root;
	}
	
	@Override
	public Set<LanguageTreeNode> nbrs(LanguageTreeNode node) {
		Set<LanguageTreeNode> set = CollUtils.set();
		
		set.add(node.getParent());
		set.add(node.getLeftChild());
		set.add(node.getRightChild());
		set.remove(null);
		
		return set;
	}

	@Override
	public boolean hasEdge(LanguageTreeNode node1, LanguageTreeNode node2) {
		return node1.isNbr(node2);
	}

	@Override
	public Set<LanguageTreeNode> vertexSet() {
		Set<LanguageTreeNode> set = CollUtils.set();
		
		//preorder traversal of tree
		preorder(root, set);
		
		return set;
	}
	
	private void preorder(LanguageTreeNode node, Set<LanguageTreeNode> set) {
		if(node == null)
			return;
		
		set.add(node);
		
		preorder(node.getLeftChild(), set);
		preorder(node.getRightChild(), set);
	}
}
