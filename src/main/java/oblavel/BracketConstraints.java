/*
 * Declares an empty public generic class over type T with no members at all.
 */
package oblavel;

public class BracketConstraints<T> {

}
