/*
 * Builds a Grammar.GrammarIndex from the trees in the file named by the first argument. It then
 * reports the index's nNonTerm count on standard error.
 */
package oblavel;

import java.io.IOException;

import nuts.util.Trees;

public class SimpleGrammarExtractor {

  public static void main(String[] args) throws IOException {
    Grammar.GrammarIndex index = Grammar.loadGrammarIndex(Trees.readTrees(args[0]));
    System.err.println("Grammar index created: " + index.nNonTerm() + " non terminals");
  }

}
