/*
 * Declares an empty class with no fields or methods.
 */
package gep.data;

public class ExtractDnaDataset {
}
