package nuts.tui;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import nuts.util.Tree;

/** Draws a tree with one node per line, children indented under their parent. */
public class FancyTreeRenderer {
	private final Map<Object, List<Object>> children = new IdentityHashMap<Object, List<Object>>();
	private final Object root;

	/** Describes a tree: populate() calls add(node) and add(child, parent), and returns the root. */
	public static abstract class Populator {
		private FancyTreeRenderer renderer;

		public abstract Object populate();

		public void add(Object node) {
			if (!renderer.children.containsKey(node))
				renderer.children.put(node, new ArrayList<Object>());
		}

		public void add(Object child, Object parent) {
			add(child);
			add(parent);
			renderer.children.get(parent).add(child);
		}
	}

	public FancyTreeRenderer(Populator populator) {
		populator.renderer = this;
		root = populator.populate();
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		render(result, root, "", "");
		return result.toString();
	}

	private void render(StringBuilder result, Object node, String firstPrefix, String prefix) {
		result.append(firstPrefix).append(node).append("\n");
		List<Object> kids = children.get(node);
		if (kids == null)
			return;
		for (int i = 0; i < kids.size(); i++) {
			boolean last = i == kids.size() - 1;
			render(result, kids.get(i), prefix + (last ? "`-- " : "|-- "), prefix + (last ? "    " : "|   "));
		}
	}

	/** Draws the labels of tree. */
	public static String println(final Tree<String> tree) {
		return new FancyTreeRenderer(new Populator() {
			@Override
			public Object populate() {
				return node(tree);
			}

			/** A node printed as the label of t, added with its subtree. */
			private Object node(final Tree<String> t) {
				Object result = new Object() {
					@Override
					public String toString() {
						return t.getLabel();
					}
				};
				add(result);
				for (Tree<String> child : t.getChildren())
					add(node(child), result);
				return result;
			}
		}).toString();
	}
}
