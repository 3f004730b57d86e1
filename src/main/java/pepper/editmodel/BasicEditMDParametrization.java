/*
 * Empty public class with no fields, methods or constructors.
 */
package pepper.editmodel;

public class BasicEditMDParametrization {
}
