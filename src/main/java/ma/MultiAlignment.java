/*
 * A multiple alignment as one gapped row per taxon ('.' marks a gap): read from ALN (Clustal)
 * files, written as MSF, induced by the derivations of a tree of words, and scored against a
 * reference alignment by the fraction of its columns (column score) and of its aligned pairs
 * (sum-of-pairs score) that an alignment recovers.
 */
package ma;

import goblin.DerivationTree.DerivationNode;
import goblin.Taxon;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuts.util.Arbre;

public class MultiAlignment {
  /**
   * parseBlocks turns '-' and '~' into this character, and saveToMSF writes it unchanged.
   */
  static final char GAP = '.';

  /**
   * Each taxon's gapped row, in insertion order. Lengths are read from the first row, so all rows
   * are expected to have equal length.
   */
  private final Map<Taxon, String> rows;

  MultiAlignment(Map<Taxon, String> rows) {
    this.rows = new LinkedHashMap<Taxon, String>(rows);
  }

  public static MultiAlignment parseALNToMultiAlignment(String path, String taxonPrefix) throws IOException {
    // The file is decoded with the platform's default charset.
    return parseALNStringToMultiAlignment(new String(Files.readAllBytes(Paths.get(path))), taxonPrefix);
  }

  /** The prefix is put before each name of the file to give its taxon. */
  public static MultiAlignment parseALNStringToMultiAlignment(String aln, String taxonPrefix) {
    List<String> lines = Arrays.asList(aln.split("\\r?\\n"));
    if (!lines.isEmpty() && lines.get(0).startsWith("CLUSTAL"))
      lines = lines.subList(1, lines.size());
    return parseBlocks(lines, taxonPrefix);
  }

  /**
   * Lines "name residues..." in blocks; lines that are blank or start with a space (conservation
   * marks, position rulers) and numbers (residue counts) are skipped.
   */
  static MultiAlignment parseBlocks(List<String> lines, String taxonPrefix) {
    Map<Taxon, StringBuilder> builders = new LinkedHashMap<Taxon, StringBuilder>();
    for (String line : lines) {
      // A line starting with whitespace is skipped, so a name line must begin in its first column.
      if (line.trim().isEmpty() || Character.isWhitespace(line.charAt(0)))
        continue;
      String[] tokens = line.trim().split("\\s+");
      Taxon taxon = new Taxon(taxonPrefix + tokens[0]);
      if (!builders.containsKey(taxon))
        builders.put(taxon, new StringBuilder());
      // A taxon seen again in a later block gets its pieces appended in order, and all-digit
      // tokens are dropped. For example "s1 AC-D ~E 10" gives "AC.D.E".
      for (int i = 1; i < tokens.length; i++)
        if (!tokens[i].matches("\\d+"))
          builders.get(taxon).append(tokens[i].replaceAll("[-~]", "" + GAP));
    }
    Map<Taxon, String> rows = new LinkedHashMap<Taxon, String>();
    for (Taxon taxon : builders.keySet())
      rows.put(taxon, builders.get(taxon).toString());
    return new MultiAlignment(rows);
  }

  /** The alignment of the words at the leaves, columns joining the characters that derive from one another. */
  public static MultiAlignment inducedMultiAlignment(Arbre<DerivationNode> tree) {
    return induced(tree, true);
  }

  /** As inducedMultiAlignment, with a row for every node of the tree. */
  public static MultiAlignment fullInducedMultiAlignment(Arbre<DerivationNode> tree) {
    return induced(tree, false);
  }

  /**
   * Each character of every node that has a word gets a consecutive id from its node's firstId. A
   * union-find joins each derived character with its ancestor, so each class becomes one column.
   * Links are made only when the node, its parent's word and its derivation all exist.
   */
  private static MultiAlignment induced(Arbre<DerivationNode> tree, boolean leavesOnly) {
    Map<Arbre<DerivationNode>, Integer> firstId = new HashMap<Arbre<DerivationNode>, Integer>();
    int nChars = 0;
    for (Arbre<DerivationNode> node : tree.nodes())
      if (node.getContents().getWord() != null) {
        firstId.put(node, nChars);
        nChars += node.getContents().getWord().length();
      }
    int[] parent = new int[nChars];
    for (int i = 0; i < nChars; i++)
      parent[i] = i;
    for (Arbre<DerivationNode> node : firstId.keySet())
      if (!node.isRoot() && firstId.containsKey(node.getParent()) && node.getContents().getDerivation() != null) {
        int[] ancestors = node.getContents().getDerivation().getAncestors();
        for (int i = 0; i < ancestors.length; i++)
          if (ancestors[i] >= 0)
            parent[find(parent, firstId.get(node) + i)] = find(parent, firstId.get(node.getParent()) + ancestors[i]);
      }
    Map<Taxon, String> sequences = new LinkedHashMap<Taxon, String>();
    Map<Integer, Map<Taxon, Integer>> columns = new LinkedHashMap<Integer, Map<Taxon, Integer>>();
    // Only the chosen rows fill columns, so with leavesOnly a class holding only internal
    // characters yields no column.
    for (Arbre<DerivationNode> node : tree.nodes())
      if (firstId.containsKey(node) && (!leavesOnly || node.getChildren().isEmpty())) {
        Taxon taxon = node.getContents().getLanguage();
        sequences.put(taxon, node.getContents().getWord());
        for (int i = 0; i < node.getContents().getWord().length(); i++) {
          int column = find(parent, firstId.get(node) + i);
          if (!columns.containsKey(column))
            columns.put(column, new LinkedHashMap<Taxon, Integer>());
          columns.get(column).put(taxon, i);
        }
      }
    // Columns are keyed by class representative in the order first met; MSAPoset orders them to
    // agree with every row, using that order for ties.
    return new MSAPoset(sequences, columns.values()).toMultiAlignmentObject();
  }

  /**
   * Path halving: each step points a node at its grandparent, which shortens later searches.
   */
  private static int find(int[] parent, int i) {
    while (parent[i] != i)
      i = parent[i] = parent[parent[i]];
    return i;
  }

  /** The rows without their gaps. */
  public Map<Taxon, String> getSequences() {
    Map<Taxon, String> result = new LinkedHashMap<Taxon, String>();
    for (Taxon taxon : rows.keySet())
      result.put(taxon, rows.get(taxon).replace("" + GAP, ""));
    return result;
  }

  MSAPoset toPoset() {
    List<Map<Taxon, Integer>> columns = new ArrayList<Map<Taxon, Integer>>();
    Map<Taxon, Integer> positions = new HashMap<Taxon, Integer>();
    int length = rows.isEmpty() ? 0 : rows.values().iterator().next().length();
    // Each non-gap character takes its taxon's next position, and all-gap columns are dropped. The
    // rows x "A.C" and y "AB." give the columns {x:0, y:0}, {y:1} and {x:1}.
    for (int c = 0; c < length; c++) {
      Map<Taxon, Integer> points = new LinkedHashMap<Taxon, Integer>();
      for (Taxon taxon : rows.keySet())
        if (rows.get(taxon).charAt(c) != GAP) {
          int position = positions.containsKey(taxon) ? positions.get(taxon) : 0;
          points.put(taxon, position);
          positions.put(taxon, position + 1);
        }
      if (!points.isEmpty())
        columns.add(points);
    }
    return new MSAPoset(getSequences(), columns);
  }

  /**
   * Columns are compared as maps, so a guess column matches only with exactly the same taxa at the
   * same positions.
   */
  private Set<Map<Taxon, Integer>> columnSet() {
    Set<Map<Taxon, Integer>> result = new HashSet<Map<Taxon, Integer>>();
    for (MSAPoset.Column column : toPoset().columns())
      result.add(column.getPoints());
    return result;
  }

  /** The fraction of the columns of this (reference) alignment found in the guess. */
  public double columnScore(MultiAlignment guess) {
    Set<Map<Taxon, Integer>> reference = columnSet();
    Set<Map<Taxon, Integer>> found = new HashSet<Map<Taxon, Integer>>(reference);
    found.retainAll(guess.columnSet());
    // With no reference columns this is 0/0, which gives NaN.
    return ((double) found.size()) / reference.size();
  }

  /** The fraction of the pairs of characters aligned in this (reference) alignment that the guess aligns too. */
  public double sumOfPairsScore(MultiAlignment guess) {
    // Each taxon's ungapped positions are mapped to the index of their column in the guess's
    // linearized order.
    Map<Taxon, int[]> guessColumn = new HashMap<Taxon, int[]>();
    for (Taxon taxon : guess.rows.keySet())
      guessColumn.put(taxon, new int[guess.rows.get(taxon).replace("" + GAP, "").length()]);
    int index = 0;
    for (MSAPoset.Column column : guess.toPoset().columns()) {
      for (Taxon taxon : column.getPoints().keySet())
        guessColumn.get(taxon)[column.getPoints().get(taxon)] = index;
      index++;
    }
    int nPairs = 0, nFound = 0;
    for (MSAPoset.Column column : toPoset().columns()) {
      Taxon[] taxa = column.getPoints().keySet().toArray(new Taxon[0]);
      for (int i = 0; i < taxa.length; i++)
        for (int j = i + 1; j < taxa.length; j++) {
          nPairs++;
          // A reference pair counts as found when both characters share a guess column index. A
          // taxon missing from the guess makes every pair with it a miss, and zero pairs gives
          // NaN.
          if (guessColumn.containsKey(taxa[i]) && guessColumn.containsKey(taxa[j])
              && guessColumn.get(taxa[i])[column.getPoints().get(taxa[i])] == guessColumn.get(taxa[j])[column.getPoints().get(taxa[j])])
            nFound++;
        }
    }
    return ((double) nFound) / nPairs;
  }

  public void saveToMSF(File file) {
    int length = rows.isEmpty() ? 0 : rows.values().iterator().next().length();
    // The checksum fields are always written as 0, and each row follows the "//" line on a single
    // line, which is where MSAParser starts reading.
    StringBuilder result = new StringBuilder("PileUp\n\n MSF: " + length + "  Check: 0  ..\n\n");
    for (Taxon taxon : rows.keySet())
      result.append(" Name: " + taxon + "  Len: " + length + "  Check: 0  Weight: 1.0\n");
    result.append("\n//\n\n");
    for (Taxon taxon : rows.keySet())
      result.append(taxon + " " + rows.get(taxon) + "\n");
    try {
      PrintWriter out = new PrintWriter(file);
      out.print(result);
      out.close();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public LinearizedAlignmentMatrix createAlignmentMatrix() {
    return new LinearizedAlignmentMatrix();
  }

  /** The rows in order, with the gap shown as '.'. */
  public class LinearizedAlignmentMatrix {
    /**
     * The taxa are read once when the matrix is made; row indices follow the rows' insertion
     * order.
     */
    private final Taxon[] langs = rows.keySet().toArray(new Taxon[0]);

    public int nRows() {
      return langs.length;
    }

    public int nCols() {
      // The width is the first row's length, or 0 when there are no rows.
      return langs.length == 0 ? 0 : rows.get(langs[0]).length();
    }

    public Taxon langAt(int row) {
      return langs[row];
    }

    public char charAt(int row, int col) {
      return rows.get(langs[row]).charAt(col);
    }
  }

  @Override
  public boolean equals(Object o) {
    // Map equality ignores order, so alignments with the same rows in another taxon order are
    // equal.
    return o instanceof MultiAlignment && rows.equals(((MultiAlignment) o).rows);
  }

  @Override
  public int hashCode() {
    return rows.hashCode();
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    for (Taxon taxon : rows.keySet())
      result.append(taxon + "\t" + rows.get(taxon) + "\n");
    return result.toString();
  }
}
