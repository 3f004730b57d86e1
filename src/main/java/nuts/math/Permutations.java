/*
 * Builds every permutation of 0..n-1 at once by backtracking, in lexicographic order.
 */
package nuts.math;

import java.util.ArrayList;
import java.util.List;

public class Permutations {

    /**
     * All n! orderings of 0, ..., n-1.
     */
    public static Iterable<int[]> permutations(int n) {
        List<int[]> result = new ArrayList<int[]>();
        permutations(new int[n], 0, new boolean[n], result);
        return result;
    }

    private static void permutations(int[] current, int position, boolean[] used, List<int[]> result) {
        if (position == current.length) {
            // Clone is needed because current is reused by later branches; n = 0 yields one empty
            // array.
            result.add(current.clone());
            return;
        }
        for (int i = 0; i < current.length; i++) {
            if (!used[i]) {
                used[i] = true;
                current[position] = i;
                permutations(current, position + 1, used, result);
                // Frees i so other branches may place it at this position.
                used[i] = false;
            }
        }
    }
}
