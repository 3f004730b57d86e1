/*
 * Declares GibbsIsing, a class with no fields or methods.
 */
package infer;

public class GibbsIsing {
}
