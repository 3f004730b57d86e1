/*
 * Reads bracketed trees from a character stream into Tree<String>. readTrees drains a
 * PennTreeReader, which keeps the next parsed tree buffered. Parsing is recursive descent over a
 * PushbackReader, where each helper pushes back the one character it overread.
 */
package nuts.util;

import java.io.FileReader;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/** Penn treebank bracketed trees, e.g. (S (NP (D the) (N dog)) (VP (V ran))). */
public class Trees {
	public static List<Tree<String>> readTrees(String path) {
		List<Tree<String>> result = new ArrayList<Tree<String>>();
		// The reader is closed even when parsing throws; an IOException is rethrown unchecked.
		try (Reader in = new FileReader(path)) {
			PennTreeReader reader = new PennTreeReader(in);
			while (reader.hasNext())
				result.add(reader.next());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return result;
	}

	public static class PennTreeReader implements Iterator<Tree<String>> {
		private final PushbackReader in;
		private Tree<String> next;

		public PennTreeReader(Reader in) {
			this.in = new PushbackReader(in);
			// Reads ahead here, so a malformed first tree throws from the constructor.
			next = readRoot();
		}

		public boolean hasNext() {
			return next != null;
		}

		public Tree<String> next() {
			if (next == null)
				throw new NoSuchElementException();
			Tree<String> result = next;
			next = readRoot();
			return result;
		}

		private Tree<String> readRoot() {
			try {
				skipSpaces();
				int c = in.read();
				// End of input ends iteration; next stays null from then on.
				if (c == -1)
					return null;
				if (c != '(')
					throw new RuntimeException("Expected '(' but found '" + (char) c + "'");
				return readTree();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		/** Reads the rest of a tree whose '(' was consumed. */
		private Tree<String> readTree() throws IOException {
			skipSpaces();
			// The label may be empty: "( (S ...))" gives a root labelled "" with child S.
			Tree<String> result = new Tree<String>(readToken());
			while (true) {
				skipSpaces();
				int c = in.read();
				if (c == ')')
					return result;
				if (c == -1)
					throw new RuntimeException("Unbalanced parentheses");
				if (c == '(')
					result.getChildren().add(readTree());
				else {
					// Any other character starts a leaf token, so it is pushed back and read as
					// that token's first character.
					in.unread(c);
					result.getChildren().add(new Tree<String>(readToken()));
				}
			}
		}

		private String readToken() throws IOException {
			StringBuilder token = new StringBuilder();
			int c;
			while ((c = in.read()) != -1 && !Character.isWhitespace(c) && c != '(' && c != ')')
				token.append((char) c);
			// The delimiter is pushed back so the caller still sees the closing ')' or the next
			// '('.
			if (c != -1)
				in.unread(c);
			return token.toString();
		}

		private void skipSpaces() throws IOException {
			int c;
			while ((c = in.read()) != -1 && Character.isWhitespace(c))
				;
			if (c != -1)
				in.unread(c);
		}
	}

	public static class PennTreeRenderer {
		public static String render(Tree<String> tree) {
			return tree.toString();
		}
	}
}
