/*
 * Runs LargeMoveOperatorSelection.main and parses its two printed lines: a Newick tree that must
 * have 20 leaves, and a bracketed list of (parent, child) edges, each of which must be an edge of
 * that tree whose child is internal.
 */
package conifer.largemove;

import static org.junit.Assert.*;

import goblin.Taxon;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import nuts.util.Arbre;

import org.junit.Test;

import pty.RootedTree;

import testutil.Capture;

public class LargeMoveOperatorSelectionTest
{
  @Test public void mainPrintsTwentyTaxonTreeAndBlockedNonTerminalEdges() throws Exception
  {
    String[] lines = Capture.out(() -> LargeMoveOperatorSelection.main(new String[0])).trim().split("\n");
    assertEquals(2, lines.length);
    File file = File.createTempFile("tree", ".newick");
    file.deleteOnExit();
    Files.write(file.toPath(), lines[0].getBytes());
    RootedTree tree = RootedTree.Util.load(file);
    assertEquals(20, tree.topology().leaves().size());
    Map<Taxon, Taxon> parents = Arbre.parents(tree.topology());
    // Strips the outer brackets and then the first and last parentheses, so that splitting on "),
    // (" leaves "parent, child" pairs.
    String edges = lines[1].substring(1, lines[1].length() - 1);
    assertFalse(edges.isEmpty());
    for (String edge : edges.substring(1, edges.length() - 1).split("\\), \\(")) {
      String[] ends = edge.split(", ");
      Taxon child = new Taxon(ends[1]);
      assertEquals(new Taxon(ends[0]), parents.get(child));
      assertTrue(child.toString().startsWith("internal_"));
    }
  }
}
