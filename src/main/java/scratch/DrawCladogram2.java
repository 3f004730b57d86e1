/*
 * Draws a tree as a circular cladogram in a Swing applet. Each leaf gets an equal angular slice of
 * increment radians, and each internal node's wedge spans the slices of its leaves. Branches run
 * radially outward, and an arc joins the centres of a node's first and last child. Lengths come
 * from relativeBL, which computeExpBL fills and getBranchLength doubles; nDesc must hold leaf
 * counts for every label before painting. Every painted branch and label records its device-space
 * shape in branches, which mouseReleased tests against a dragged rectangle to print the frequency
 * lines of the hit taxa, while typed keys pan and zoom.
 */
package scratch;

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
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JApplet;

import nuts.io.IO;
import nuts.util.Arbre;
import nuts.util.MathUtils;
import nuts.util.Tree;

import sage.ReadFreq;

/**
 * Draw circular "cladogram"
 */
public class DrawCladogram2 extends JApplet implements Printable, MouseListener, KeyListener {

  /**
   * Tree drawn by paint; labels double as keys into relativeBL, nDesc, branches and (as Taxon)
   * freqChange, so equal labels share one entry.
   */
  private Tree<String> tree;

  // Multiply by two to get actual bl
  // Divide by total to get normalized bl. 
  private Map<String, Double> relativeBL = new HashMap<String, Double>();
  public static final int FONT_SIZE = 9;



  /**
   * Colour per (left, right) character pair; setBranchColor looks up the pair taken from a taxon's
   * first frequency line.
   */
  Map<Pair<Character, Character>, Color> colorMap = new HashMap<Pair<Character, Character>, Color>();

  /**
   * Frequency lines per taxon; the first entry picks the colour and all entries are printed when
   * the taxon is selected with the mouse.
   */
  Map<Taxon, List<ReadFreq.Line>> freqChange = new HashMap<Taxon, List<ReadFreq.Line>>();
  /**
   * Leaf count under each label, written by nDesc(Tree); a leaf counts 1, so a node's wedge is
   * nDesc times increment radians wide.
   */
  private Map<String, Integer> nDesc = new HashMap<String, Integer>();

  /**
   * Angle in radians given to one leaf; with n leaves the whole drawing spans n times this value.
   */
  private double increment;
  
  private static final long serialVersionUID = 1l;
  


  /**
   * Throws if the label was never put in relativeBL, since unboxing the null entry fails.
   */
  public double getBranchLength(String node) {
    return 2*relativeBL.get(node);
  }
  
  
  // Result: map of label to longest path length from any leaf
  // Guaranteed to include all labels in input tree.
  public static <T> Map<T, Integer> longestPathLengths(Tree<T> tree) {
    Map<T, Integer> result = new HashMap<T, Integer>();
    // Walks every leaf up to the root; the result is keyed by contents, so nodes sharing a label
    // keep the largest value seen.
    Arbre<T> arbre = Arbre.tree2Arbre(tree);
    for (Arbre<T> leave : arbre.leaves())
      _longestPathLengths(result, leave);
    return result;
  }
  // Add to @p result
  private static <T> void _longestPathLengths(Map<T, Integer> result, Arbre<T> leave) {
    // For each non-root ancestor of the leaf, stores the largest leaf depth (edges from the root)
    // found so far below it; the root itself is never stored.
    int n = 0;
    // Find distance to root
    Arbre<T> arbre;
    // Counts edges from this leaf to the root, e.g. 3 for a great-grandchild of the root.
    for (arbre = leave; !arbre.isRoot(); arbre = arbre.getParent(), ++n);
    // Update all ancestors
    for (arbre = leave; !arbre.isRoot(); arbre = arbre.getParent()) {
      // Keeps the maximum, so a node ends with the depth of its deepest leaf whatever order leaves
      // are visited in.
      Integer current = result.get(arbre.getContents());
      if (current == null) {
        result.put(arbre.getContents(), n);
      } else {
        result.put(arbre.getContents(), Math.max(current, n));
      }
    }
  }
  
  
  // Result: total length normalized to 1.
  public static <T> Map<T, Double> assignRelativeBL (Tree<T> t, double rootBoost) {
    Map<T, Double> result = new HashMap<T, Double>();
    // Starts at the root with the whole length 1 and depth 0; rootBoost is added only to the
    // root's children.
    _assignRelativeBL(result, t, longestPathLengths(t), 1, 0, rootBoost);
    return result;
  }
  
  private static <T> void _assignRelativeBL (Map<T, Double> result, Tree<T> t, Map<T, Integer> l, double total, int depth, double rootBoost) {
    for (Tree<T> child : t.getChildren()) {
      // pathL - depth is the number of edges from this node's parent down to its deepest leaf, so
      // the remaining total is split evenly along it. Example, a chain to a leaf at depth 3: 1/3,
      // then (2/3)/2 = 1/3, then (1/3)/1 = 1/3, summing to 1.
      int pathL = l.get(child.getLabel());
      // Divide up the total among the descendants so all tree paths = 1
      double length = total / (pathL - depth) + rootBoost;
      result.put(child.getLabel(), length);
      // The child's own length, boost included, is subtracted before recursing, so every
      // root-to-deepest-leaf path still sums to the starting total.
      _assignRelativeBL(result, child, l, total - length, depth + 1, 0);
    }
  }
  


  static final Color bg = Color.white;
  static final Color fg = Color.black;

    
  /**
   * Post-order count of leaves; it must run over the whole tree before painting because paint
   * reads nDesc for every node.
   */
  private int nDesc(Tree<String> t) {
    int n = 0;
    if (t.isLeaf()) {
      n = 1;
    } 
    else {
      for (Tree<String> st : t.getChildren()) {
        n += nDesc(st);
      }
    }
    nDesc.put(t.getLabel(), n);
    return n;
  }



    public void init() {
      throw new RuntimeException("Use DrawCladogram instead!");      
  }
  

  /**
   * Leaves keep the full importance; an internal node keeps the (1 - decay) share and passes
   * importance times decay to each child. With importance 1 and decay 0.5: 0.5 on the node, 0.25
   * on an internal child, 0.5 on a leaf child.
   */
  private void computeExpBL(Tree<String> st, double importance, double decay) {
    if (st.isLeaf()) {
      relativeBL.put(st.getLabel(), importance);
      return;
    }
    
    relativeBL.put(st.getLabel(), importance - importance*decay);
    for (Tree<String> child : st.getChildren()) {
      computeExpBL(child, importance * decay, decay);
    }
  }
  


  /**
   * Screen position of the tree's centre before zoom; keyTyped moves it and 'r' restores these
   * values.
   */
  private double base_x = 370;
  private double base_y = 300;
  private double zoom = 1.0;
  

  /**
   * Origin is moved to (base_x, base_y) and then scaled, so the tree's root sits at that point and
   * zoom leaves it fixed.
   */
  public void paint(Graphics g) {
    Graphics2D g2 = (Graphics2D)g;
    g2.clearRect(0, 0, g2.getClipBounds().width, g2.getClipBounds().height);
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    // Hairline-thin stroke in user units, so lines thicken as zoom grows.
    g2.setStroke(new BasicStroke((float) 0.2));
    g2.setFont(new Font("Dialog", Font.PLAIN, FONT_SIZE));
    g2.translate(base_x, base_y);
    g2.scale(zoom, zoom);
    paint(g2, tree, (float) 0, (float) 0, true);
  }


  // offset: angular offset
  private void paint(Graphics2D g, Tree<String> tree, float angleOffset, float branchOffset, boolean isRoot) {
    // Assumes angleOffset also pointing in middle of diverted filled stuff.
    String current = tree.getLabel();
    // The root has no branch of its own, so its children start at radius 0.
    double currentBL = 0;
    if (!isRoot) {
      currentBL = getBranchLength(current);
      
      // Colour is saved and restored around the branch so a taxon colour does not leak into
      // siblings.
      Color initColor = g.getColor();
      setBranchColor(g, new Taxon(current));
      
      // Branch points to the centre of this node's wedge: start angle plus half of its leaves'
      // span.
      paintBranch(g, angleOffset + nDesc.get(current) * increment / 2.0D, branchOffset, (float) currentBL, current);
      
      g.setColor(initColor);
    }
    if (tree.isLeaf()) { 
      paintLeaf(g, (float) (branchOffset + currentBL), angleOffset + (float) increment / 2.0F, current); 
    }
    else {
      // Leaf counts of the outer children give the centres of the first and last child, where the
      // arc must end. Example, children with 2 and 3 leaves and increment 0.1: wedge 0 to 0.5, arc
      // from 0.1 to 0.5 - 0.15 = 0.35.
      int sizeOfFirst = (nDesc.get((tree.getChildren()).get(0).getLabel())), 
      sizeOfLast = (nDesc.get((tree.getChildren().get(tree.getChildren().size() - 1)).getLabel()));
      if (!isRoot) {
        double radius = branchOffset + currentBL;
        paintArc(g, radius, angleOffset + (sizeOfFirst) * increment / 2D,
            //                              Center of first child                                                               Center of last child
            angleOffset + (nDesc.get(current) - (sizeOfLast) / 2D) * increment);
      }
      // Children start where this branch ends, and each child's wedge begins where the previous
      // one's span ends.
      branchOffset += currentBL;
      for (Tree<String> st : tree.getChildren())  {
        paint(g, st, angleOffset, branchOffset, false); 
        angleOffset += nDesc.get(st.getLabel())*increment;
      }
    }
  }
  

  /**
   * Leaves the current colour untouched when the taxon has no lines or its first pair has no
   * colour.
   */
  private void setBranchColor(Graphics2D g, Taxon language) {
    List<ReadFreq.Line> ls = freqChange.get(language);
    if (ls == null || ls.size() == 0)
      return;
    ReadFreq.Line lsSelect = ls.get(0);
    Color c = colorMap.get(Pair.makePair(lsSelect.left, lsSelect.right));
    if (c == null)
      return;
    g.setColor(c);
  }
  
  
  /**
   * Device-space shape per label, rewritten on every paint; a leaf's label rectangle overwrites
   * the line of its branch under the same name.
   */
  private Map<String, Shape> branches = new HashMap<String, Shape>();

  /**
   * Draws along the x axis after rotating, so angle decides direction and branchOffset and length
   * the radial extent.
   */
  private void paintBranch(Graphics2D g, double angle, float branchOffset, float length, String name) {
    AffineTransform original = g.getTransform();
    g.rotate(angle);
    Line2D line = new Line2D.Double(branchOffset, 0, branchOffset+length, 0);
    // The full transform (pan, zoom and rotation) maps the line into device space so it can be
    // compared with mouse coordinates.
    branches.put(name, g.getTransform().createTransformedShape(line));
    g.draw(line);
    g.setTransform(original);
  }

  /**
   * Arc2D angles turn counter-clockwise with y up while rotate turns with y down; flipping y makes
   * the arc's angles match the branch angles.
   */
  private void paintArc (Graphics2D g, double radius, double angleStart, double angleEnd) {
    AffineTransform original = g.getTransform();
    
    // Undo y-axis inversion
    g.scale(1, -1);
    
    angleStart = Math.toDegrees(angleStart);
    angleEnd = Math.toDegrees(angleEnd);
    // Circle centred on the origin, so the arc is at the parent's radius and meets the children's
    // branch starts.
    g.draw(new Arc2D.Double(-radius, -radius, 2*radius, 2*radius, angleStart, angleEnd - angleStart, Arc2D.OPEN));
    
    g.setTransform(original);
  }
  
  
  
  // Given angle, figure out if should write as upside down
  private void paintLeaf(Graphics2D g, float circleRadius, float angle, String name) {
    // One unit gap between branch end and label.
    circleRadius+=1;
    AffineTransform original = g.getTransform();

    angle = MathUtils.normalizeRad(angle);
    double prop = (angle/(2*Math.PI));
    // Labels between a quarter and three quarters of a turn face left and would read upside down,
    // so they get flipped.
    boolean flipped = prop > .25 && prop < .75;
    
    FontMetrics fm = g.getFontMetrics();
    LineMetrics lm = fm.getLineMetrics(name, g);
    float height = lm.getHeight();
    float width = fm.stringWidth(name);
    
    // Write the string, but quadrants 2-3 (pi/2 to 3pi/2 need to be flipped)
    if (flipped) {
      g.rotate(angle);
      // Moving out by radius plus text width and then turning 180 degrees makes the flipped text
      // end near the branch and read left to right, and still centred on the ray.
      g.translate(circleRadius + width, - height/2 );//  // Move out, postponing flip so we reflect up/down instead of near left/right axis
      g.scale(-1, -1);
    }
    else {
      g.rotate(angle);  // Rotate first
      // Lowering the baseline by half the text height centres the label on the branch ray.
      g.translate(circleRadius, height/2);
      
    }

    AffineTransform at = g.getTransform();
    // Label box from baseline up by the text height, in device space, so clicks on the text select
    // the leaf.
    branches.put(name, at.createTransformedShape(new Rectangle2D.Double(0, -height, width, height)));
    
    
    Color initColor = g.getColor();
    setBranchColor(g, new Taxon(name));
    
    g.drawString(name, 0f, 0f);
    g.setColor(initColor);
    g.setTransform(original);
}
  
  
  
  
  

/**
 * Only page 0 exists; it is drawn with the same paint as the screen.
 */
public int print(Graphics graphics, PageFormat pagefmt, int page) throws PrinterException {
  if (page > 0)
    return Printable.NO_SUCH_PAGE;
  paint(graphics);
  return Printable.PAGE_EXISTS;
}
    
  public void mouseClicked(MouseEvent e) {}
  public void mouseEntered(MouseEvent arg0) {}
  public void mouseExited(MouseEvent arg0) {}
  
  Point ptInit = null;
  /**
   * Drag start; mouseReleased ignores releases without a recorded press.
   */
  public void mousePressed(MouseEvent e) {
    ptInit = e.getPoint();
  }

  public void mouseReleased(MouseEvent e) {
    if (ptInit == null)
      return;
    int x = Math.min(ptInit.x, e.getPoint().x);
    int y = Math.min(ptInit.y, e.getPoint().y);
    int w = Math.abs(ptInit.x - e.getPoint().x);
    int h = Math.abs(ptInit.y - e.getPoint().y);
    // Normalises the two corners so a drag in any direction gives a positive width and height.
    Rectangle2D r = new Rectangle2D.Double(x, y, w, h);
    // Every branch or label touching the box prints that taxon's frequency summaries, followed by
    // a separator even when it has none.
    for (String name : branches.keySet())
      if (branches.get(name).intersects(r)) {
        Taxon lang = new Taxon(name);
        List<ReadFreq.Line> lines = freqChange.get(lang);
        if (lines != null)
          for (ReadFreq.Line line : lines)
            IO.so(line.summary());
        IO.so("---");
      }
  }

  
  
    
  public static void main(String[] s) throws IOException { 
    Frame f = new Frame("Phylogeny Inspector");
    
    // Closing the window ends the whole JVM.
    f.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        System.exit(0);
      }
    });
    
    DrawCladogram2 applet = new DrawCladogram2();
    f.add("Center", applet);
    applet.init();

    
    f.pack();
    f.setSize(new Dimension(600, 600));
    f.setVisible(true);
    
    
    
  }




  public void keyPressed(KeyEvent e) {
  }




  public void keyReleased(KeyEvent e) {}




  /**
   * h and l move the tree right and left, j and k up and down, by 30 pixels; z zooms by 1.5; r
   * resets the view. Any other key still repaints.
   */
  public void keyTyped(KeyEvent e) {
    if (e.getKeyChar() == 'h')
      base_x += 30;
    if (e.getKeyChar() == 'l')
      base_x -= 30;
    if (e.getKeyChar() == 'j')
      base_y -= 30;
    if (e.getKeyChar() == 'k')
      base_y += 30;
    if (e.getKeyChar() == 'z')
      zoom *= 1.5;
    if (e.getKeyChar() == 'r') {
      base_x = 370;
      base_y = 300;
      zoom = 1.0;
    }
    repaint();
  }
}
