/*
 * Writes an alignment as sequential PHYLIP with row names t0, t1, ... and runs phyml on it in a
 * temporary directory with bootstrap off. It then puts the real language names back into the
 * resulting Newick tree and loads it as a RootedTree. The directory and its files are deleted
 * before returning.
 */
package ev.to;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;

import fig.basic.Option;
import ma.MultiAlignment;
import nuts.io.IO;
import pty.RootedTree;

/**
 * Maximum likelihood tree of an alignment, by the external program phyml (run without MPI).
 */
public class PhyML {
  @Option(gloss = "The phyml executable")
  public String phymlPath = "phyml";
  @Option(gloss = "Data type: nt or aa")
  public String dataType = "nt";
  @Option(gloss = "Substitution model")
  public String model = "GTR";

  /** The taxa are written as t0, t1, ... and get their names back in the tree. */
  public RootedTree inferTree(MultiAlignment alignment) {
    try {
      File dir = Files.createTempDirectory("phyml").toFile();
      MultiAlignment.LinearizedAlignmentMatrix matrix = alignment.createAlignmentMatrix();
      StringBuilder phylip = new StringBuilder(matrix.nRows() + " " + matrix.nCols() + "\n");
      for (int row = 0; row < matrix.nRows(); row++) {
        phylip.append("t" + row + " ");
        for (int col = 0; col < matrix.nCols(); col++) {
          char c = matrix.charAt(row, col);
          // Dots are written as '-', phyml's gap symbol.
          phylip.append(c == '.' ? '-' : c);
        }
        phylip.append("\n");
      }
      File input = new File(dir, "alignment.phy");
      IO.writeToDisk(input, phylip.toString());
      IO.call("env PHYMLMPI=no " + phymlPath + " -i " + input.getAbsolutePath() + " -d " + dataType
          + " -m " + model + " -b 0", null, dir);
      // phyml names its tree output after the input file plus the suffix _phyml_tree.txt.
      String newick = IO.f2s(new File(dir, "alignment.phy_phyml_tree.txt")).trim();
      for (int row = 0; row < matrix.nRows(); row++) {
        // Requiring '(' or ',' before the name and ':' after it keeps t1 from also matching inside
        // t10.
        newick = newick.replaceAll("([(,])t" + row + ":", "$1" + Matcher.quoteReplacement(matrix.langAt(row) + ":"));
      }
      File tree = new File(dir, "tree.newick");
      IO.writeToDisk(tree, newick);
      RootedTree result = RootedTree.Util.load(tree);
      for (File f : dir.listFiles()) {
        f.delete();
      }
      dir.delete();
      return result;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
