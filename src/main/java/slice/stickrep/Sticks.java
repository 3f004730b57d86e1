package slice.stickrep;

import java.util.List;

/**
 * Stick-breaking representation: break proportions v_0, v_1, ...
 * with weights w_k = v_k \prod_{t < k} (1 - v_t).
 */
public interface Sticks {

	int nSticks();

	/**
	 * Append a stick with break proportion v.
	 */
	void add(double v);

	void updateV(int k, double v);

	double retreiveV(int k);

	double retreiveW(int k);

	/**
	 * @return \prod_{t < nSticks} (1 - v_t)
	 */
	double remainingStickLength();

	/**
	 * @return the k such that sum_{j < k} w_j <= x < sum_{j <= k} w_j
	 */
	int retreiveIndex(double x);

	/**
	 * @return the indices k such that w_k > u
	 */
	List<Integer> largeSticks(double u);

}
