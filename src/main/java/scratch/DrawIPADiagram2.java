/*
 * Builds and prints a chart of phonetic symbols, joined by colored lines for the symbol pairs that
 * are the largest sound change in one or more languages. init first runs precompute, which groups
 * the lines of a sound-change file by their rightLang, ranks each group by changeAbs, keeps up to
 * ten per language, counts each language's top (left, right) pair in counter, gives each new pair
 * a random color, and serializes colorMap and freqChange to disk. It then reads the set of valid
 * symbols, sums pair weights from a weights file, and turns the consonant and vowel chart files
 * into pixel positions in coordinates. paint draws every placed symbol and a line or arc for each
 * counted pair whose two symbols are both placed, and print sends that drawing as a single page.
 */
package scratch;

import fig.basic.IOUtils;
import fig.basic.Pair;

import goblin.Taxon;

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
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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

import sage.ReadFreq;

public class DrawIPADiagram2 extends JApplet implements Printable {

  public void precompute() {
    Map<Taxon,Set<ReadFreq.Line>> soundChanges = new HashMap<Taxon,Set<ReadFreq.Line>>();
    for (String line : IO.i(functionalLoadFile)){
      // Lines starting with '#' are comment lines in the input and are skipped.
      if (line.charAt(0) == '#') continue;
      ReadFreq.Line parsed = new ReadFreq.Line(line);
      // Changes are grouped under the language named by the line's rightLang.
      Taxon currentLang = new Taxon(parsed.rightLang);
      Set<ReadFreq.Line> currentSet = soundChanges.get(currentLang);
      if (currentSet == null){
        currentSet = new HashSet<ReadFreq.Line>();
        soundChanges.put(currentLang,currentSet);
      }
      currentSet.add(parsed);
    }
    for (Taxon lang : soundChanges.keySet()){
      System.out.println("Current language: " + lang);
      Comparator<ReadFreq.Line> lineComp = new Comparator<ReadFreq.Line>(){
        public int compare(ReadFreq.Line o1, ReadFreq.Line o2){
          // The minus sign sorts in descending order of changeAbs, so a line with 0.4 comes before
          // one with 0.1.
          return - new Double(o1.changeAbs).compareTo(o2.changeAbs);
        }
      };
      List<ReadFreq.Line> lines = new ArrayList<ReadFreq.Line>(soundChanges.get(lang));
      Collections.sort(lines,lineComp);
      // The top ten are copied into a new list, so the stored list does not stay a view of the
      // full sorted list.
      freqChange.put(lang,
          new ArrayList<ReadFreq.Line>(lines.subList(0,Math.min(10,lines.size())))
          );
      
      // Only entries with a positive changeAbs are printed, although the stored top ten may also
      // hold zero or negative ones.
      for (int i=0; i<Math.min(lines.size(),10); i++){
        if (lines.get(i).changeAbs > 0.0)
          IO.so("\t"+lines.get(i).stringRep);
      }
    }
    for (Taxon lang : soundChanges.keySet()){
      // Each group got at least one line when it was created, so index 0 exists and is the largest
      // change for that language.
      ReadFreq.Line current = freqChange.get(lang).get(0);
      if (current == null) continue;
      Pair<Character,Character> change = Pair.makePair(current.left,current.right);
      // The count for a pair becomes the number of languages whose top change it is; for example,
      // three languages all topped by p -> b give that pair a count of 3.
      counter.incrementCount(change,1.0);
      // Each distinct pair gets a color only once, so languages that share a top change are drawn
      // in the same color.
      if (!colorMap.containsKey(change)){
        colorMap.put(change,new Color(rand.nextFloat(),rand.nextFloat(),rand.nextFloat()));
      }
    }
    // Both maps are written with Java serialization to fixed paths; an IOException is only
    // printed, and init carries on.
    try{
      ObjectOutputStream oos = IOUtils.openBinOut(colorMapPath);
      oos.writeObject(colorMap);
      oos.close();

      oos = IOUtils.openBinOut(freqChangePath);
      oos.writeObject(freqChange);
      oos.close();
    }catch(IOException e){ e.printStackTrace(); }
  }

  /**
   * One color per (left, right) sound change, used by paint for that change's line.
   */
  Map<Pair<Character,Character>,Color> colorMap = new HashMap<Pair<Character,Character>,Color>();
  /**
   * Per sound change, how many languages have it as their top change; paint iterates over these
   * keys.
   */
  Counter<Pair<Character,Character>> counter = new Counter<Pair<Character,Character>>();
  /**
   * Per language, its sound-change lines in descending order of changeAbs, at most ten of them.
   */
  Map<Taxon,List<ReadFreq.Line>> freqChange = new HashMap<Taxon,List<ReadFreq.Line>>();

  private String universalWeightsFile = "doc/results/dataAnalysis2/universals";
  private String langSpecWeightsFile = "doc/results/dataAnalysis2/languageSpecific";
  private String consFile = "doc/ipaChart-partial.csv";
  private String vowFile = "doc/ipaChart-vow.csv";
  private static String functionalLoadFile = "/Users/user/Documents/experiments/old-austro/data/austro/functionalLoadFigure/weakPointStats0009";
  public static String colorMapPath = "/Users/user/Documents/experiments/old-austro/data/austro/functionalLoadFigure/colorMap";
  public static String freqChangePath = "/Users/user/Documents/experiments/old-austro/data/austro/functionalLoadFigure/mostFreq2";

  public static String[] ipaFiles = new String[]{"encodings/converted-cons.ipa", "encodings/converted-vow.ipa"};
  public static final boolean isRandom = false;

  private static final boolean showConfidence = false;
  /**
   * gridWidth is the horizontal step per symbol cell, and gridHeight is the vertical step per
   * chart row.
   */
  private static final double gridWidth=10, gridHeight=25;
  private static final double miniGridWidth = 10;
  /**
   * Height of the bounding box of the arcs that join two symbols on the same row.
   */
  private static final double off = 12.5;
  /**
   * Vowel row r gets a cell width of (vowFact - r) * gridWidth, so lower vowel rows are narrower.
   */
  private static final double vowFact = 5;
  private final double exp = 1.0;
  private final boolean showVowels = true;
  public static boolean useGray = true;
  public static double threshold = 10;
  /**
   * When null, getNN reads the universal weights file and does not filter by language section.
   */
  private String lang = null;
  static final Color bg = Color.white, fg = Color.black;

  @Override
  public void init() {
    // precompute must run first, because paint draws from the counter and colorMap it fills.
    precompute();

    getValids();
    nns = getNN(lang == null ? universalWeightsFile : langSpecWeightsFile);

    // Consonants are laid out from (30, 30), and the vowel chart is placed below them, starting at
    // y = 400.
    computeCoordinates(consFile, true, 30, 30);
    computeCoordinates(vowFile, false, 30, 400);


    setBackground(bg);
    setForeground(fg);

    // If the print dialog is cancelled, nothing is printed, but the applet still paints on screen.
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

  private Counter<Pair<Character, Character>> nns = null;
  private Map<Character, Pair<Double, Double>> coordinates = new HashMap<Character, Pair<Double, Double>>();
  /**
   * Built lazily by getValids and cached after the first call.
   */
  private Set<Character> valids = null;

  /**
   * Collects the first character of every line in the IPA encoding files whose second character is
   * a tab; later calls return the cached set.
   */
  private Set<Character> getValids() {
    if (valids != null) return valids;
    valids = new HashSet<Character>();
    for (String ipaFile : ipaFiles)
      for (String line : IO.i(ipaFile))
        if (line.matches(".\\t.*"))
          valids.add(StringUtils.selectFirstRegex("^(.)\\t.*", line).charAt(0));
    return valids;
  }

  /**
   * The largest summed weight seen for any symbol pair across getNN.
   */
  private double max = Double.NEGATIVE_INFINITY;

  /**
   * Sums the weights of lines of the form "a -> b<TAB>weight", with an optional leading tab, into
   * symmetric pair counts. For example, "p -> b 0.5" and "b -> p 0.25" give both (p, b) and (b, p)
   * a count of 0.75.
   */
  private Counter<Pair<Character, Character>> getNN(String weiFile) {
    Counter<Pair<Character, Character>> result = new Counter<Pair<Character, Character>>();
    Pattern p = Pattern.compile("\\t?(.) -> (.)\\t(.*)");
    String cLang=null;
    for (String line : IO.i(weiFile)){
      if (lang != null) {
        // a line starting with a language name opens that language's section
        if (line.matches("^\\S+\\t.*")) {
          cLang = StringUtils.selectFirstRegex("^(\\S+)\\t.*", line);
          continue;
        }
        // With a language selected, lines before any section header or inside another language's
        // section are skipped.
        if (cLang == null || !cLang.equals(lang)) continue;
      }
      // The weight must start with a digit, so header lines and lines with other weight formats
      // are ignored.
      if (!line.matches("\\t?. -> .\\t\\d.*")) continue;
      List<String> fields = StringUtils.multiSelectFirstRegex(p, line);
      Double w =  Double.parseDouble(fields.get(2));
      char c1 = fields.get(0).charAt(0);
      char c2 = fields.get(1).charAt(0);

      // A symbol changing into itself is not counted.
      if (c1 == c2) continue;
      Pair<Character,Character> key1 = Pair.makePair(c1, c2);
      Pair<Character,Character> key2 = Pair.makePair(c2,c1);

      // Each weight is added under both orders, so the counts do not depend on direction.
      result.incrementCount(key1, w);
      result.incrementCount(key2, w);

      // Only key1 is checked, because key1 and key2 always hold the same count.
      max = Math.max(result.getCount(key1),max);
    }
    return result;
  }

  public static final Random rand = new Random(1L);

  // sounds on the same row are joined by an arc, others by a straight line
  private void drawLine(Graphics2D g2, Pair<Double, Double> pair, Pair<Double, Double> pair2) {
    // The y values are compared with a tolerance (MathUtils.close) rather than exact equality.
    if (MathUtils.close(pair.getSecond(), pair2.getSecond())) {
      Pair<Double, Double> left = pair2;
      Pair<Double, Double> right = pair;
      if (pair.getFirst() < pair2.getFirst()) {
        left = pair;
        right = pair2;
      }
      // The arc spans the horizontal gap between the two symbols and starts 3 px to the right of
      // the left one. It sweeps 182 degrees from its left end through its bottom, so it bows below
      // the row.
      g2.draw(new Arc2D.Double(left.getFirst() + 3.0, left.getSecond() - off / 2 + 1.0,
          right.getFirst() - left.getFirst(), off, 180, 182, Arc2D.OPEN));
    } else {
      Pair<Double, Double> top = pair2;
      Pair<Double, Double> bot = pair;
      if (pair.getSecond() < pair2.getSecond()) {
        top = pair;
        bot = pair2;
      }
      // The line stops 11 px above the lower symbol's baseline, so it ends above that glyph
      // instead of crossing it.
      int incr = 11;
      if (MathUtils.close(top.getSecond(), bot.getSecond()))
        incr = 0;
      g2.draw(new Line2D.Double(top.getFirst() + 3.0, top.getSecond() + 1.0,
          bot.getFirst() + 3.0, bot.getSecond() - incr));
    }
  }

  /**
   * Each line of the file is one chart row, and each comma-separated field is one cell. Consonant
   * fields hold two symbols and are followed by one extra gridWidth gap, so field k starts at
   * baseX + 3k * 10. Each vowel row r starts at baseX + 20r. Vowels come in pairs with a gap of (5
   * - r) * 10 after each pair, so row 0 puts symbols at x = 30, 40, 100, 110 and row 1 puts them
   * at 50, 60, 110, 120.
   */
  private void computeCoordinates(String file, boolean isCons, int baseX, int baseY) {
    double cX = baseX;
    double cY = baseY;
    int row = 0;
    for (String line : IO.i(file)) {

      double cGridWidth = isCons ? gridWidth : (vowFact - row) * gridWidth;
      cX = isCons ? baseX : baseX + 2.0 * (gridWidth * 5 - (vowFact - row) * gridWidth);
      int i = 0;
      for (String field : line.split("[,]")) {
        for (Character c : subFields(field, isCons)) {
          // Empty slots and invalid symbols are not stored but still advance cX, so the cells keep
          // their columns. The first position found for a symbol is kept.
          if (c != null && !coordinates.containsKey(c) && getValids().contains(c))
            coordinates.put(c, Pair.makePair(cX, cY));
          cX += gridWidth;
        }
        cX += isCons ? cGridWidth : (i % 2 == 0 ? 0 : cGridWidth);
        i++;
      }
      cY += gridHeight;
      row++;
    }
  }

  /**
   * For a consonant field, returns two slots. A blank field gives [null, null]; otherwise the
   * first slot is the first character unless it is whitespace, and the second is the first
   * non-space character after it. For example, "p b" gives [p, b], " b" gives [null, b] and "p"
   * gives [p, null]. A vowel field must hold at most one character; a longer one throws.
   */
  private List<Character> subFields(String field, boolean isCons) {
    if (isCons) {
      List<Character> result = new ArrayList<Character>();
      if (field.matches("\\s*")) {
        result.add(null);
        result.add(null);
        return result;
      }
      if (field.charAt(0) != '\t' && field.charAt(0) != ' ')
        result.add(field.charAt(0));
      else
        result.add(null);
      if (field.length() == 1) {
        result.add(null);
        return result;
      }
      result.add(StringUtils.selectFirstRegex(".\\s*(\\S)", field).charAt(0));
      return result;
    } else {
      if (field.length() == 0) return Collections.singletonList(null);
      else if (field.length() == 1) return Collections.singletonList(field.charAt(0));
      else throw new RuntimeException();
    }
  }

  @Override
  public void paint(Graphics g) {
    Graphics2D g2 = (Graphics2D) g;
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setFont(new Font("Times New Roman", Font.PLAIN, 12));

    for (char c : coordinates.keySet()) {
      g2.drawString(c + "", coordinates.get(c).getFirst().intValue(), coordinates.get(c).getSecond().intValue());
    }

    g2.setPaint(new Color(0, 0, 0, .3f));
    int i = 0;
    for (Pair<Character, Character> soundChange : counter){
      Pair<Double, Double> c1 = coordinates.get(soundChange.getFirst());
      Pair<Double, Double> c2 = coordinates.get(soundChange.getSecond());

      // A pair with a symbol that has no chart position is skipped and does not count toward the
      // limit.
      if (c1 == null || c2 == null) continue;
      // The post-increment lets i take the values 0 through 30 past this check, so at most 31
      // changes are drawn.
      if (i++ > 30) break;

      g2.setPaint(colorMap.get(soundChange));
      drawLine(g2, c1, c2);
    }
  }


  @Override
  public int print(Graphics graphics, PageFormat pagefmt, int page)
      throws PrinterException {
    // Only page 0 exists, which makes the printer job stop after one page.
    if (page > 0) {
      return NO_SUCH_PAGE;
    }
    paint(graphics);
    return PAGE_EXISTS;
  }

}
