/*
 * Checked exception carrying a Newick syntax message with its position.
 */
package ma.newick;

public class ParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}
}
