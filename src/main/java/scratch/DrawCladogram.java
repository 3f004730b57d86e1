/*
 * Draws a tree as a radial cladogram in a Swing applet, optionally colouring and numbering
 * branches from per-taxon change records, and offers to print the figure. init loads a colour map
 * and the change records from serialized files, parses the tree, computes branch lengths and leaf
 * counts, and writes a numbered CSV legend before the print dialog. paint gives each subtree an
 * angular wedge sized by its leaf count and draws radial branches, joining arcs and leaf labels.
 * It also records each one's screen shape, so dragging a rectangle prints the records of what it
 * touches, while keys pan, zoom and reset the view.
 */
package scratch;

import fig.basic.IOUtils;
import fig.basic.Pair;

import goblin.Taxon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JApplet;

import nuts.io.CSV;
import nuts.io.IO;
import nuts.lispparser.LispParser;
import nuts.util.Arbre;
import nuts.util.MathUtils;
import nuts.util.Tree;

import sage.ReadFreq.Line;

public class DrawCladogram extends JApplet implements Printable, MouseListener,
		KeyListener {

	/**
	 * When true, init numbers each taxon in freqChange, writes the legend CSV, and paintBranch
	 * writes that number at each branch's inner end.
	 */
	private boolean showIndices = true;

	/**
	 * Output path for the legend CSV written by init.
	 */
	private String indicesLegend = "/Users/user/w/science2010-hist-ling-paper/new-sound-change-clade-figures/legend.csv";

	private Tree<String> tree;

	/**
	 * Fraction of the full radius given to each non-root node's branch, keyed by label; the root
	 * has no entry.
	 */
	private Map<String, Double> relativeBL = new HashMap<String, Double>();

	/**
	 * Point size for labels; paintBranch switches to size 2 for indices and then restores this.
	 */
	public static final int FONT_SIZE = 3;
	/**
	 * Converts relative lengths to drawing units: a relative root-to-leaf total of 1 spans 220
	 * units before zoom.
	 */
	public static final double BRANCH_LENGTH_SCALE = 220;
	public boolean useColor = false;
	/**
	 * Keyed by the left and right characters of a change record; read from a serialized file in
	 * init.
	 */
	Map<Pair<Character, Character>, Color> colorMap = new HashMap<Pair<Character, Character>, Color>();
	/**
	 * Change records per taxon; only the first record of each list drives colours, legend rows and
	 * normalized load.
	 */
	Map<Taxon, List<Line>> freqChange = new HashMap<Taxon, List<Line>>();

	/**
	 * Unboxing fails for labels missing from relativeBL, so paint never passes the root here.
	 */
	public double getBranchLength(String node) {
		return BRANCH_LENGTH_SCALE * relativeBL.get(node);
	}

	/**
	 * Maps every non-root node to the depth, in edges from the root, of the deepest leaf below it;
	 * a leaf maps to its own depth and the root gets no entry.
	 */
	@SuppressWarnings("unused")
	public static <T> Map<T, Integer> longestPathLengths(Tree<T> tree) {
		Map<T, Integer> result = new HashMap<T, Integer>();
		Arbre<T> a = Arbre.tree2Arbre(tree);
		for (Arbre<T> leave : a.leaves()) {
			_longestPathLengths(result, leave);
		}
		return result;
	}

	/**
	 * Walks up once to count the leaf's depth n, then walks up again raising each ancestor's value
	 * to at least n, stopping before the root.
	 */
	private static <T> void _longestPathLengths(Map<T, Integer> result,
			Arbre<T> leave) {
		int n = 0;
		Arbre<T> iterator = leave;
		while (!iterator.isRoot()) {
			n++;
			iterator = iterator.getParent();
		}
		iterator = leave;
		while (!iterator.isRoot()) {
			Integer current = result.get(iterator.getContents());
			if (current == null)
				result.put(iterator.getContents(), n);
			else
				result.put(iterator.getContents(), Math.max(current, n));
			iterator = iterator.getParent();
		}

	}

	/**
	 * Gives each non-root node a length so that every leaf ends at total 1 from the root, except
	 * leaves directly under the root, which reach 1 + rootBoost. Labels must be unique because
	 * every map is keyed by label.
	 */
	@SuppressWarnings("unused")
	public static <T> Map<T, Double> assignRelativeBL(Tree<T> t,
			double rootBoost) {
		Map<T, Double> result = new HashMap<T, Double>();
		_assignRelativeBL(result, t, longestPathLengths(t), 1, 0, rootBoost);
		return result;
	}

	// Each child gets an equal share of the length remaining along its
	// longest path to a leaf; only the root's children get the boost.
	private static <T> void _assignRelativeBL(Map<T, Double> result,
			Tree<T> t, Map<T, Integer> longestPathLengths,
			double lengthRemaining, int depth, double rootBoost) {

		for (Tree<T> child : t.getChildren()) {

			int pathL = longestPathLengths.get(child.getLabel());
			// For a root child whose deepest leaf is 3 edges down and boost 0.4: 1/3 + 0.4 ≈
			// 0.733, leaving 0.267; its child gets 0.267/2 ≈ 0.133 and the leaf the last 0.133,
			// totalling 1.
			double length = lengthRemaining / (pathL - depth) + rootBoost;
			result.put(child.getLabel(), length);
			// The boost is taken out of what remains, so deeper branches shrink to keep leaves at
			// 1; lower levels get boost 0.
			_assignRelativeBL(result, child, longestPathLengths,
					lengthRemaining - length, depth + 1, 0);

		}
	}

	static final Color bg = Color.white;
	static final Color fg = Color.black;

	/**
	 * Counts the leaves under t and caches the count for every node by label in the nDesc map,
	 * which paint reads for wedge sizes, so this must run before any paint.
	 */
	private int nDesc(Tree<String> t) {
		int n = 0;
		if (t.isLeaf())
			n = 1;
		else {
			for (Tree<String> st : t.getChildren()) {
				n += nDesc(st);
			}
		}
		nDesc.put(t.getLabel(), n);
		return n;
	}

	/**
	 * Legend number of each taxon, assigned in init from 1 in sorted order.
	 */
	Map<Taxon, Integer> indices = new HashMap<Taxon, Integer>();

	/**
	 * Every loading step comes before the print dialog at the end, because printing calls paint,
	 * which needs the tree, relativeBL, nDesc and increment.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void init() {

		this.addMouseListener(this);
		this.addKeyListener(this);

		// A failure reading either map is only logged; a map read before the failure stays loaded,
		// and the rest keep their empty defaults.
		try {

			ObjectInputStream ois = IOUtils
					.openBinIn(DrawIPADiagram2.colorMapPath);
			try {
				colorMap = (Map<Pair<Character, Character>, Color>) ois
						.readObject();
			} finally {
				ois.close();
			}

			ois = IOUtils.openBinIn(DrawIPADiagram2.freqChangePath);
			try {
				freqChange = (Map<Taxon, List<Line>>) ois.readObject();
			} finally {
				ois.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Unlike the maps, a tree that fails to load stops init, since nothing can be drawn
		// without it.
		try {
			tree = (new LispParser(
					IOUtils
							.openInHard("/Users/user/Documents/experiments/old-austro/data/austro/functionalLoadFigure/full.topo")))
					.parse();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		relativeBL = assignRelativeBL(tree, 0.4);

		System.out.println(longestPathLengths(tree));
		System.out.println(relativeBL);

		int n = nDesc(tree);

		// Each leaf gets an equal angle: with 40 leaves, 2π/40 ≈ 0.157 radians.
		increment = (2 * Math.PI) / n;

		if (showIndices) {
			// Largest load among first records, used to scale the legend's normalized column so
			// its largest value is 1.
			double maxFL = 0;
			for (Taxon t : freqChange.keySet())
				if (freqChange.get(t).get(0).fLoad > maxFL)
					maxFL = freqChange.get(t).get(0).fLoad;

			PrintWriter out = IOUtils.openOutHard(indicesLegend);
			out.println(CSV.header("Code", "Before", "", "", "After", "",
					"Normalized functional load",
					"Expected number of occurrences"));

			int i = 0;
			List<Taxon> allTs = new ArrayList<Taxon>(freqChange.keySet());
			// Sorting makes the numbering independent of map order; Taxon must be Comparable for
			// this.
			Collections.sort(allTs);
			for (Taxon t : allTs) {
				Line l = freqChange.get(t).get(0);
				i++;
				int index = i;
				indices.put(t, index);

				out.println(CSV.body("(" + i + ")", "" + l.left, "(" + l
						.leftLang + ")", ">", "" + l.right, "(" + l.rightLang
						+ ")", l.fLoad / maxFL, l.changeAbs));
			}
			out.close();

		}

		setBackground(bg);
		setForeground(fg);

		// The dialog opens during init, and print runs only if the user confirms.
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable(this);
		boolean doPrint = job.printDialog();
		if (doPrint) {
			try {
				job.print();
			} catch (PrinterException pe) {
				pe.printStackTrace();
			}
		}

	}

	private void computeExpBL(Tree<String> st, double d, double decay) {
		if (st.isLeaf()) {
			this.relativeBL.put(st.getLabel(), d);
		} else {
			this.relativeBL.put(st.getLabel(), d - d * decay);
			for (Tree<String> child : st.getChildren()) {

				computeExpBL(child, d * decay, decay);
			}
		}

	}

	private double increment;
	private double base_x = 300;
	private double base_y = 300;
	private double zoom = 1.0;

	/**
	 * Clears the clip area, then moves the origin to (base_x, base_y) and scales by zoom, so the
	 * root sits at that point.
	 */
	public void paint(java.awt.Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.clearRect(0, 0, (int) g2.getClipBounds().getWidth(), (int) g2
				.getClipBounds().getHeight());
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setStroke(new BasicStroke(0.2f));
		g2.setFont(new Font("Dialog", Font.PLAIN, FONT_SIZE));
		g2.translate(base_x, base_y);
		g2.scale(zoom, zoom);
		paint(g2, tree, 0, 0, true);

	}

	private Map<String, Integer> nDesc = new HashMap<String, Integer>();

	/**
	 * Draws the subtree whose wedge starts at angleOffset and spans its leaf count times
	 * increment, with its branch starting branchOffset from the centre; the root draws no branch
	 * or arc.
	 */
	private void paint(Graphics2D g, Tree<String> tree, float angleOffset,
			float branchOffset, boolean isRoot) {

		String current = tree.getLabel();

		double currentBL = 0;
		if (!isRoot) {
			currentBL = getBranchLength(current);
			Color initColor = g.getColor();
			if (useColor)
				setBranchColor(g, new Taxon(current));

			// The branch points at the wedge's middle: a 4-leaf subtree at start a with increment
			// 0.1 is drawn at a + 0.2.
			paintBranch(g, angleOffset + nDesc.get(current) * increment / 2,
					branchOffset, (float) currentBL, current);

			g.setColor(initColor);
		}

		if (tree.isLeaf()) {
			paintLeaf(g, (float) (branchOffset + currentBL), angleOffset
					+ ((float) increment) / 2, current);
		} else {
			int sizeOfFirst = nDesc.get(tree.getChildren().get(0).getLabel());
			int sizeOfLast = nDesc.get(tree.getChildren().get(
					tree.getChildren().size() - 1).getLabel());
			// The arc joins the middles of the first and last children's wedges: children of 1 and
			// 2 leaves at a, increment 0.1, give a+0.05 to a+(3-1)*0.1 = a+0.2, where those
			// branches are drawn.
			if (!isRoot) {

				double radius = branchOffset + currentBL;
				paintArc(g, radius, angleOffset + sizeOfFirst * increment / 2,
						angleOffset + (nDesc.get(current) - sizeOfLast / 2.)
								* increment);

			}
			branchOffset += currentBL;
			// Children are laid out side by side, each advancing the start angle by its own wedge.
			for (Tree<String> st : tree.getChildren()) {
				paint(g, st, angleOffset, branchOffset, false);
				angleOffset += nDesc.get(st.getLabel()) * increment;
			}
		}
	}

	/**
	 * Keeps the current colour when the taxon has no records or its first record's pair has no
	 * colour.
	 */
	private void setBranchColor(Graphics2D g, Taxon language) {
		List<Line> ls = freqChange.get(language);
		if (ls == null || ls.size() == 0)
			return;

		Color c = colorMap.get(Pair.makePair(ls.get(0).left, ls.get(0).right));
		if (c == null)
			return;

		g.setColor(c);

	}

	/**
	 * Screen shape of each branch or label by name from the latest paint, used for hit testing in
	 * mouseReleased. A leaf's label rectangle replaces its branch line, since paintLeaf runs after
	 * paintBranch under the same name.
	 */
	private Map<String, Shape> branches = new HashMap<String, Shape>();

	private void paintBranch(Graphics2D g, double angle, float branchOffset,
			float length, String name) {

		AffineTransform original = g.getTransform();
		// Rotating lets the branch be drawn as a horizontal segment; restoring the saved transform
		// keeps siblings unrotated.
		g.rotate(angle);
		Line2D line = new Line2D.Double(branchOffset, 0, branchOffset + length,
				0);
		branches.put(name, g.getTransform().createTransformedShape(line));
		g.draw(line);

		List<Line> info = freqChange.get(new Taxon(name));

		if (showIndices) {
			g.setFont(new Font("Dialog", Font.PLAIN, 2));

			// A taxon without a legend number prints as (null), by string concatenation.
			g.drawString("   (" + indices.get(new Taxon(name)) + ")",
					branchOffset, 0);
			g.setFont(new Font("Dialog", Font.PLAIN, FONT_SIZE));
		}

		g.setTransform(original);
	}

	private void paintArc(Graphics2D g, double radius, double angleStart,
			double angleEnd) {
		AffineTransform original = g.getTransform();
		// Arc2D measures angles counterclockwise on screen while rotate turns positive angles
		// clockwise, so y is mirrored to sweep the same angles as the branches.
		g.scale(1, -1);
		angleStart = Math.toDegrees(angleStart);
		angleEnd = Math.toDegrees(angleEnd);

		Arc2D a = new Arc2D.Double(-radius, -radius, 2 * radius, 2 * radius,
				angleStart, angleEnd - angleStart, Arc2D.OPEN);
		g.draw(a);
		g.setTransform(original);
	}

	private void paintLeaf(Graphics2D g, float circleRadius, float angle,
			String name) {

		// One unit of gap between the branch tip and its label.
		circleRadius += 1;
		AffineTransform original = g.getTransform();
		angle = MathUtils.normalizeRad(angle);

		double proportion = (angle / 2 / Math.PI);

		boolean flipped = false;

		FontMetrics fm = g.getFontMetrics();
		LineMetrics lm = fm.getLineMetrics(name, g);
		float height = lm.getHeight();
		float width = fm.stringWidth(name);

		g.rotate(angle);

		// Moving half a line height down centres the text vertically on the branch's ray.
		g.translate(circleRadius, height / 2.);

		AffineTransform at = g.getTransform();

		// The rectangle from the baseline up one line height covers the drawn text for hit
		// testing.
		branches.put(name, at.createTransformedShape(new Rectangle2D.Double(0,
				-height, width, height)));

		Color initColor = g.getColor();

		if (useColor)
			setBranchColor(g, new Taxon(name));

		g.drawString(name, 0, 0);
		g.setColor(initColor);

		g.setTransform(original);
	}

	/**
	 * Draws through the same paint, so the page uses the current pan and zoom and also replaces
	 * the shapes in branches.
	 */
	@Override
	public int print(Graphics graphics, PageFormat pagefmt, int page)
			throws PrinterException {
		if (page > 0) { /* We have only one page, and 'page' is zero-based */
			return NO_SUCH_PAGE;
		}

		this.paint(graphics);

		return PAGE_EXISTS;
	}

	public void mouseClicked(MouseEvent e) {

	}

	@Override
	public void mouseEntered(MouseEvent arg0) {

	}

	@Override
	public void mouseExited(MouseEvent arg0) {

	}

	/**
	 * Corner where the drag began; null until the first press.
	 */
	Point ptInit = null;

	@Override
	public void mousePressed(MouseEvent e) {
		ptInit = e.getPoint();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (ptInit == null)
			return;
		// Taking minimums and absolute differences builds the same rectangle whichever way the
		// drag went.
		int x = Math.min(ptInit.x, e.getPoint().x);
		int y = Math.min(ptInit.y, e.getPoint().y);
		int w = Math.abs(ptInit.x - e.getPoint().x);
		int h = Math.abs(ptInit.y - e.getPoint().y);
		Rectangle2D r = new Rectangle2D.Double(x, y, w, h);
		// Each touched name prints its record summaries, then a separator, even when it has no
		// records.
		for (String name : branches.keySet()) {
			Shape s = branches.get(name);

			if (s.intersects(r)) {
				Taxon lang = new Taxon(name);
				List<Line> lines = freqChange.get(lang);
				if (lines != null)
					for (Line line : lines)
						IO.so(line.summary());
				IO.so("---");
			}
		}

	}

	/**
	 * Runs outside a browser: init is called by hand before the frame is shown, so the print
	 * dialog comes before the window.
	 */
	public static void main(final String[] s) throws IOException {

		Frame f = new Frame("Phylogeny Inspector");
		f.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		DrawCladogram applet = new DrawCladogram();
		f.add("Center", applet);
		applet.init();
		f.pack();
		f.setSize(new Dimension(600, 600));

		f.setVisible(true);

	}

	@Override
	public void keyPressed(KeyEvent e) {

	}

	@Override
	public void keyReleased(KeyEvent e) {

	}

	@Override
	public void keyTyped(KeyEvent e) {
		// h and l move the origin 30 pixels right and left, j and k up and down; z zooms in by 1.5
		// each press, and r restores the starting view.
		if (e.getKeyChar() == 'h')
			this.base_x += 30;
		if (e.getKeyChar() == 'l')
			this.base_x -= 30;
		if (e.getKeyChar() == 'j')
			this.base_y -= 30;
		if (e.getKeyChar() == 'k')
			this.base_y += 30;
		if (e.getKeyChar() == 'z')
			this.zoom *= 1.5;
		if (e.getKeyChar() == 'r') {
			this.base_x = 300;
			this.base_y = 300;
			this.zoom = 1;
		}
		this.repaint();
	}

}
