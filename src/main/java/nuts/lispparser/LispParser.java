/*
 * Parses one s-expression into a Tree of strings using a StreamTokenizer set up so that each
 * parenthesis is its own token, characters up to and including space separate tokens, and
 * everything else forms words. The public parse reads the first token and hands it to the private
 * parse, which recurses on each child token until the matching ')'.
 */
package nuts.lispparser;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import nuts.util.Tree;

/** Reads a tree written as an s-expression, e.g. (a (b d e) c): the first atom of a list is the label, the rest the children. */
public class LispParser {
	private final StreamTokenizer tokens;

	public LispParser(String text) {
		this(new StringReader(text));
	}

	public LispParser(Reader reader) {
		tokens = new StreamTokenizer(reader);
		tokens.resetSyntax();
		tokens.wordChars(0, 255);
		// Called after wordChars, so control characters and space become separators and override
		// the earlier word range.
		tokens.whitespaceChars(0, ' ');
		tokens.ordinaryChar('(');
		tokens.ordinaryChar(')');
	}

	public Tree<String> parse() {
		try {
			return parse(next());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private int next() throws IOException {
		int t = tokens.nextToken();
		// Empty input, or input ending inside an unfinished list, stops with an error.
		if (t == StreamTokenizer.TT_EOF)
			throw new RuntimeException("Unexpected end of input");
		return t;
	}

	private Tree<String> parse(int token) throws IOException {
		if (token == StreamTokenizer.TT_WORD)
			return new Tree<String>(tokens.sval);
		// A list must open with '(' followed by a word, so "()", "((a) b)" and a stray ')' are all
		// rejected.
		if (token != '(' || next() != StreamTokenizer.TT_WORD)
			throw new RuntimeException("Expected '(' followed by a label at line " + tokens.lineno());
		String label = tokens.sval;
		List<Tree<String>> children = new ArrayList<Tree<String>>();
		for (int t = next(); t != ')'; t = next())
			children.add(parse(t));
		return new Tree<String>(label, children);
	}
}
