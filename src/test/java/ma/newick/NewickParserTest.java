/*
 * Checks that NewickParser turns Newick text into a Tree of labels, drops branch lengths, gives an
 * unnamed root an empty label and rejects malformed input with ParseException; the first test runs
 * the package's demo program and checks the tree it prints.
 */
package ma.newick;

import static org.junit.Assert.*;

import java.io.StringReader;

import org.junit.Test;

import nuts.util.Tree;
import testutil.Capture;

public class NewickParserTest
{
  @Test public void testProgramPrintsTheFiftyTaxonTree() throws Exception
  {
    String out = Capture.out(() -> ma.newick.Test.main(new String[0])).trim();
    assertTrue(out.startsWith("(MbutiPygmy (internal_47 (internal_48 (internal_44 (internal_45 BantuKenya (internal_46 Mandenka Yoruba))"));
    assertTrue(out.contains("(internal_28 (internal_37 Basque Sardinian) Italian)"));
    assertFalse(out.contains(":"));
  }

  @Test public void keepsNamesOfAllNodesAndDropsLengths() throws Exception
  {
    // Whitespace, a scientific-notation length and named internal nodes are mixed into one input,
    // and the printed tree keeps every name in nested "(label children...)" form.
    Tree<String> t = new NewickParser(new StringReader(" ((A:1, B:2.5E-3)n1:1,(C,D)n2 , E)root:0.1;\n")).parse();
    assertEquals("(root (n1 A B) (n2 C D) E)", t.toString());
    assertEquals("", new NewickParser("(A,B);").parse().getLabel());
  }

  @Test public void rejectsMalformedTrees()
  {
    // Each string breaks one rule: no closing semicolon, an extra closing parenthesis, a
    // non-numeric length, an unclosed parenthesis, and text after the semicolon.
    for (String bad : new String[] {"(A,B)", "(A,B));", "(A:x,B);", "((A,B);", "(A,B); C"})
      try { new NewickParser(bad).parse(); fail(bad); } catch (ParseException e) { }
  }
}
