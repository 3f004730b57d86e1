/*
 * Declares an empty public class with no fields or methods.
 */
package scratch;

public class StrNhbrEnumerator {
}
