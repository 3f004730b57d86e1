/*
 * Runs Reroot on a Newick file with language A and checks the printed Lisp-style tree. A's subtree
 * is rerooted at A, and the single-child chain through n1 and root collapses, leaving B and n2 as
 * A's children.
 */
package goblin;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import testutil.Capture;

public class RerootTest
{
  @Test public void rerootsAtTheLanguageAndRemovesSingleChildChains() throws Exception
  {
    File newick = File.createTempFile("tree", ".nwk");
    Files.writeString(newick.toPath(), "((A:1,B:1)n1:1,(C:1,D:1)n2:1)root;\n");
    String out = Capture.out(() -> Reroot.main(new String[] {newick.getPath(), "A"}));
    assertEquals("(A B (n2 C D))", out.trim());
  }
}
