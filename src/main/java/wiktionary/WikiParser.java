/*
 * Declares an empty public class with no fields or methods.
 */
package wiktionary;

public class WikiParser {
	
}
