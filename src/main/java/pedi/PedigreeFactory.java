/*
 * Declares a public class with no fields or methods.
 */
package pedi;

public class PedigreeFactory {
	
}
