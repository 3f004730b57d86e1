/*
 * Declares an empty generic class with no members or behavior.
 */
package goblin;

public class RejectionSampler<T> {
}
