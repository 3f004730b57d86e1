/*
 * Declares an empty public class with no fields or methods.
 */
package ru;

public class PunctuatedChangeProcess {
}
