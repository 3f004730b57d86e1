/*
 * Declares an empty Main class with no fields or methods.
 */
package pepper;

public class Main {}
