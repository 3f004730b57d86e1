/*
 * Declares ModifiedIsingPotential, a final class with no fields or methods.
 */
package infer;

public final class ModifiedIsingPotential {
}
