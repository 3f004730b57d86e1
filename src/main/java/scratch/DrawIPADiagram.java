/*
 * Lays out IPA symbols on a grid read from a consonant and a vowel chart file, then draws a line
 * or arc between each pair of symbols whose summed weight exceeds threshold, darker for heavier
 * pairs. getValids restricts placement to symbols listed in the encoding files, computeCoordinates
 * gives each symbol its first grid position, and getNN reads symmetric pair weights while raising
 * max. paint scales transparency by max and needs both coordinates and nns filled beforehand.
 */
package scratch;

import fig.basic.Pair;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.JApplet;

import nuts.io.IO;
import nuts.lang.StringUtils;
import nuts.util.Counter;
import nuts.util.MathUtils;

/**
 * Draw coarticulation diagram in a grid, with symbols representing approximately IPA positions
 */
public class DrawIPADiagram extends JApplet implements Printable {

  // Settings
  private String universalWeightsFile = "doc/results/dataAnalysis2/universals"; 
  private String langSpecWeightsFile = "doc/results/dataAnalysis2/languageSpecific";
  /**
   * When non-null, getNN keeps only weight lines under this language's header.
   */
  private String lang = null;

  private String consFile = "doc/ipaChart.csv";
  private String vowFile = "doc/ipaChart-vow.csv";
  
  public static String[] ipaFiles = {"encodings/converted-cons.ipa", "encodings/converted-vow.ipa"};

  public static final boolean isRandom = false;  // Randomize positions

  
  private static final double gridWidth = 10;
  
  private static final double gridHeight = 25;
  private static final double miniGridWidth = gridWidth;
  private static final double off = miniGridWidth + gridWidth/4;

  private static final double vowFact = 5D;
  private final double exp = 1;
  private final boolean showVowels = true;
  
  /**
   * When false, every pair is drawn with the fixed 0.3 alpha set before the loop in paint.
   */
  public static boolean useGray = true;
  
  /**
   * Pairs whose summed weight is at most this value are not drawn.
   */
  public static double threshold = 10;
  
  static final Color bg = Color.white;
  static final Color fg = Color.black;
  
    
    
    
  public void init() {
    throw new RuntimeException("Use DrawIPADiagram2 instead!");
  }
  


  /**
   * Symmetric pair weights; paint iterates it, so it must be assigned before painting.
   */
  private Counter<Pair<Character, Character>> nns = null;

  /**
   * Baseline position of each placed symbol; the first position found for a symbol wins.
   */
  private Map<Character, Pair<Double, Double>> coordinates = new HashMap<Character, Pair<Double,Double>>();
  
  // Tells you whether a character has a single coordinate good to display.
  private Set<Character> valids = null;
  /**
   * Read once and cached; every line that starts with a single character followed by a tab adds
   * that character.
   */
  private Set<Character> getValids () {
    if (valids != null)
      return valids;
    valids = new HashSet<Character>();
    
    for (String ipaFile : ipaFiles) {
      for (String line : IO.i(ipaFile)) {
        if (!line.matches(".\\t.*"))
          continue;
        valids.add(StringUtils.selectFirstRegex("^(.)\\t.*", line).charAt(0));
      }
    }
    return valids;
  }
  

  /**
   * Largest pair count seen across all getNN calls; it is never reset, so paint's alpha is
   * relative to it.
   */
  private double max = Double.NEGATIVE_INFINITY;

  
  private Counter<Pair<Character, Character>> getNN (String weiFile) {
    Counter<Pair<Character, Character>> result = new Counter<Pair<Character, Character>>();
    // Optional leading tab, source symbol, arrow, target symbol, tab, weight.
    Pattern p = Pattern.compile("\\t?(.) -> (.)\\t(.*)");
    
    String cLang = null;
    for (String line : IO.i(weiFile)) {
      if (lang != null) {
        // Lines that start with a non-space token and a tab are language headers and set the
        // current language.
        if (line.matches("^\\S+\\t.*")) {
          cLang = StringUtils.selectFirstRegex("^(\\S+)\\t.*", line);
          continue;
        }
        else {
          // Lines before any header, or under another language, are skipped.
          if (cLang == null || !cLang.equals(lang))
            continue;
        }
      }
      if (!line.matches("\\t?. -> .\\t\\d.*"))
        continue;
      
      List<String> fields = StringUtils.multiSelectFirstRegex(p, line);
      Double w = Double.parseDouble(fields.get(2));
      char c1 = fields.get(0).charAt(0);
      char c2 = fields.get(1).charAt(0);
      // A symbol paired with itself is ignored.
      if (c1 == c2)
        continue;
      Pair<Character, Character> key1 = Pair.makePair(c1, c2);
      Pair<Character, Character> key2 = Pair.makePair(c2, c1);
      // The weight goes to both orders, so "a -> b 3" and "b -> a 2" give 5 to (a,b) and to (b,a).
      result.incrementCount(key1, w);
      result.incrementCount(key2, w);
      max = Math.max(result.getCount(key1), max);
    }
    return result;
  }
  
  public static final Random rand = new Random(1L);
  
  // Can do rakes or scoops (from above)
  private void drawLine(Graphics2D g2, Pair<Double, Double> pair, Pair<Double, Double> pair2) {
    // Symbols on the same row get an arc instead of a line.
    if (MathUtils.close(pair.getSecond(), pair2.getSecond())) {
      Pair<Double, Double> left = pair2, right = pair;
      if (pair.getFirst() < pair2.getFirst()) {
        left =pair;
        right = pair2;
      }
      // Start 180 and extent 182 degrees trace the lower half of an ellipse from the left symbol
      // to the right one, dipping gridHeight/4 below the baseline; +3 shifts to roughly the glyph
      // centre.
      g2.draw(new Arc2D.Double(left.getFirst()+3, left.getSecond()-gridHeight/4+1, right.getFirst() - left.getFirst(), gridHeight/2, 180, 182, Arc2D.OPEN));
    }
    else {
      // Otherwise a straight line from the upper symbol's baseline to 11 pixels above the lower
      // one's baseline, clearing the glyph.
      Pair<Double, Double> top = pair2, bot = pair;
      if (pair.getSecond() < pair2.getSecond()) {
        top = pair;
        bot = pair2;
      }
      int incr = 11;
      if (MathUtils.close(top.getSecond(), bot.getSecond()))
        incr = 0;
      g2.draw(new Line2D.Double(top.getFirst()+3, top.getSecond()+1, bot.getFirst()+3, bot.getSecond()-incr));
    }
  }

  /**
   * Each file line is one row, gridHeight lower than the previous; each comma field is one column.
   */
  private void computeCoordinates(String file, boolean isCons, int baseX, int baseY) {
    double cX = baseX;
    double cY = baseY;
    int row = 0;
    for (String line : IO.i(file)) { // Row
      // Compute width
      double cGridWidth = isCons ? gridWidth : (vowFact-row)*gridWidth;
      // Vowel rows narrow and shift right as row grows: row 0 has spacing 50 and starts at baseX,
      // row 1 has spacing 40 and starts at baseX + 20, row 2 has spacing 30 and starts at baseX +
      // 40.
      cX = isCons ? baseX : baseX + 2.0D*(50D-(vowFact-row)*gridWidth);
      int i = 0;
      for (String field : line.split("[,]")) { // Column
        for (Character c : subFields(field, isCons)) { // Positions w/in column.
          // Empty and unlisted positions still advance x, so columns stay aligned.
          if (c != null && !coordinates.containsKey(c) && getValids().contains(c))
            coordinates.put(c, Pair.makePair(cX, cY));
          cX += gridWidth;
        }
        // Vowel columns are paired: spacing is added only after odd-indexed columns.
        cX += isCons ? cGridWidth : (i%2 == 0) ? 0 : cGridWidth; // Space between columns
        i++;
      }  
      cY += gridHeight;
      row++;
    }
  }

  /**
   * A consonant field always yields two positions and a vowel field one; a null marks an empty
   * position.
   */
  private List<Character> subFields(String field, boolean isCons) {
    if (isCons) {
      List<Character> result = new ArrayList<Character>();
      // A blank field gives two empty positions.
      if (field.matches("\\s*")) {
        result.add(null);
        result.add(null);
        return result;
      }
      
      // A leading space or tab means the first position is empty.
      if (field.charAt(0) == '\t' || field.charAt(0) == ' ')
        result.add(null);
      else
        result.add(field.charAt(0));
      // The second symbol is the first non-space character after the first character, e.g. 'b' in
      // "p b".
      if (field.length() == 1)
        result.add(null);
      else
        result.add(StringUtils.selectFirstRegex(".\\s*(\\S)", field).charAt(0));
      return result;
    }
    if (field.length() == 0)
      return Collections.singletonList(null);
    if (field.length() == 1)
      return Collections.singletonList(field.charAt(0));
    // Vowel fields longer than one character raise an exception.
    throw new RuntimeException();
  }


    
  /**
   * Draws each placed symbol with its baseline at its coordinate.
   */
  public void paint(Graphics g) {
    Graphics2D g2 = (Graphics2D)g;
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setFont(new Font("Times New Roman", Font.PLAIN, 12));
    
    // Write characters
    for (char c : coordinates.keySet())
      g2.drawString(c + "", coordinates.get(c).getFirst().intValue(), coordinates.get(c).getSecond().intValue());
    g2.setPaint(new Color(0,0,0,0.3f));
    // Skips pairs at or below threshold and pairs where either symbol has no coordinate.
    for (Pair<Character, Character> key : nns) {
      if (nns.getCount(key) <= threshold)
        continue;
      if (!coordinates.containsKey(key.getFirst()) || !coordinates.containsKey(key.getSecond()))
        continue;
      // Alpha is the count divided by max, so the heaviest pair is drawn opaque when max was set
      // from these counts.
      float alpha = (float) (nns.getCount(key)/max);
      if (useGray)
        g2.setPaint(new Color(0,0,0,(float)Math.pow(alpha, exp)));
      drawLine(g2, coordinates.get(key.getFirst()), coordinates.get(key.getSecond()));
    }
  }
    

/**
 * Only page 0 exists; it is drawn with the screen paint.
 */
public int print(Graphics graphics, PageFormat pagefmt, int page) throws PrinterException {
  if (page > 0)
    return Printable.NO_SUCH_PAGE;
  paint(graphics);
  return Printable.PAGE_EXISTS;
}
}
