/*
 * Declares an empty class with no fields or methods.
 */
package pedi.main;

public class NipsTable {
}
