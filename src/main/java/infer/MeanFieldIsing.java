/*
 * Declares MeanFieldIsing, a class with no fields or methods.
 */
package infer;

public class MeanFieldIsing {
}
