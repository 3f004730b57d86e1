/*
 * Declares an empty public class with no fields or methods.
 */
package conifer.largemove;

public class GlobalBranchFastOperator {
}
