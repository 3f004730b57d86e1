/*
 * Prints the sample string with every slash replaced by an underscore.
 */
package scratch;

public class Filter {
	public static void main(String[] args) {
	System.out.println("asdf/asdf".replaceAll("[/]", "_"));
	}
}
