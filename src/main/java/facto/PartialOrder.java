/*
 * Declares an empty public class in package facto with no members.
 */
package facto;

public class PartialOrder {
}
