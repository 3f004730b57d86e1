/*
 * Declares an empty class in package slice with no fields or methods.
 */
package slice;

public class Initializer {

}
