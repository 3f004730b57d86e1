/*
 * Declares an empty public class in package sgi, with no members.
 */
package sgi;

public class HAligner {

}
