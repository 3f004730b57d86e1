/*
 * Declares an empty class in the times package, with no members.
 */
package times;

public class EstimateTimes {	
}
