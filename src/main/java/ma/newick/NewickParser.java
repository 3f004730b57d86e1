/*
 * Reads a tree in Newick format, e.g. "((A:1,B:2)AB:0.5,C:3)root;". Every node keeps its name
 * (an unnamed node gets ""), and branch lengths are checked but dropped.
 */
package ma.newick;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import nuts.util.Tree;

/**
 * A recursive-descent parser over the whole input held as one string; pos is the cursor shared by
 * every helper and only moves forward, so a second call to parse starts where the first stopped.
 */
public class NewickParser {
	/**
	 * Characters that end a node name or a branch length, besides white space.
	 */
	private static final String delimiters = "(),:;";
	private final String input;
	private int pos = 0;

	public NewickParser(String input) {
		this.input = input;
	}

	public NewickParser(Reader reader) {
		StringBuilder sb = new StringBuilder();
		try {
			char[] buffer = new char[8192];
			int n;
			while ((n = reader.read(buffer)) != -1)
				sb.append(buffer, 0, n);
			reader.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		this.input = sb.toString();
	}

	/**
	 * Reads one subtree, then needs ';' and nothing but white space; for "A;B;" it fails with 'end
	 * of input expected' at position 2.
	 */
	public Tree<String> parse() throws ParseException {
		Tree<String> result = subtree();
		expect(';');
		skipSpaces();
		if (pos != input.length())
			throw error("end of input expected");
		return result;
	}

	private Tree<String> subtree() throws ParseException {
		skipSpaces();
		List<Tree<String>> children = new ArrayList<Tree<String>>();
		// An opening parenthesis starts a comma-separated list of one or more children, each
		// parsed recursively; without it the node is a leaf.
		if (peek() == '(') {
			pos++;
			do {
				children.add(subtree());
				skipSpaces();
			} while (consume(','));
			expect(')');
		}
		// The name follows the closing parenthesis or stands alone; token returns "" when a
		// delimiter comes next, which gives unnamed nodes an empty name.
		Tree<String> result = new Tree<String>(token(), children);
		skipSpaces();
		if (consume(':')) {
			String length = token();
			try {
				// Parsed only to validate; an empty length, as in "A:,", also fails here because
				// token stops at the comma.
				Double.parseDouble(length);
			} catch (NumberFormatException e) {
				throw error("bad branch length '" + length + "'");
			}
		}
		return result;
	}

	private String token() {
		skipSpaces();
		int start = pos;
		while (pos < input.length() && delimiters.indexOf(input.charAt(pos)) < 0
				&& !Character.isWhitespace(input.charAt(pos)))
			pos++;
		return input.substring(start, pos);
	}

	private void skipSpaces() {
		while (pos < input.length() && Character.isWhitespace(input.charAt(pos)))
			pos++;
	}

	private char peek() {
		// Returns char 0 at end of input, which matches no expected character, so consume and
		// expect fail rather than reading past the end.
		return pos < input.length() ? input.charAt(pos) : 0;
	}

	private boolean consume(char c) {
		if (peek() != c) return false;
		pos++;
		return true;
	}

	private void expect(char c) throws ParseException {
		skipSpaces();
		if (!consume(c))
			throw error("'" + c + "' expected");
	}

	private ParseException error(String message) {
		return new ParseException(message + " at position " + pos);
	}
}
