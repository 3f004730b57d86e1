/*
 * Declares an empty public class in package scratch with no members.
 */
package scratch;

public class TestClass {
}
