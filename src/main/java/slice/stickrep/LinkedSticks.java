/*
 * Stores break proportions and derives the weights and remaining length from them on demand. It
 * recomputes only after add or updateV has set the dirty flag.
 */
package slice.stickrep;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable sticks. The weights are recomputed lazily after a change.
 */
public class LinkedSticks implements Sticks {

	private final List<Double> vs = new ArrayList<Double>();
	private final List<Double> ws = new ArrayList<Double>();
	private double remaining = 1.0;
	/**
	 * Starts false because the empty weight list and remaining length 1 already match an empty set
	 * of proportions.
	 */
	private boolean dirty = false;

	public int nSticks() {
		return vs.size();
	}

	public void add(double v) {
		vs.add(v);
		dirty = true;
	}

	public void updateV(int k, double v) {
		vs.set(k, v);
		dirty = true;
	}

	public double retreiveV(int k) {
		return vs.get(k);
	}

	public double retreiveW(int k) {
		refresh();
		return ws.get(k);
	}

	public double remainingStickLength() {
		refresh();
		return remaining;
	}

	public int retreiveIndex(double x) {
		refresh();
		double cumul = 0.0;
		// Scans cumulative weights linearly; with weights 0.5 and 0.25, x = 0.6 passes 0.5, falls
		// below 0.75 and returns 1.
		for (int k = 0; k < nSticks(); k++) {
			cumul += ws.get(k);
			if (x < cumul) {
				return k;
			}
		}
		return nSticks() - 1; // x at the end of the described sticks (rounding).
	}

	public List<Integer> largeSticks(double u) {
		refresh();
		List<Integer> result = new ArrayList<Integer>();
		for (int k = 0; k < nSticks(); k++) {
			if (ws.get(k) > u) {
				result.add(k);
			}
		}
		return result;
	}

	private void refresh() {
		if (!dirty) {
			return;
		}
		ws.clear();
		remaining = 1.0;
		// For example, v = 0.5, 0.5 gives weights 0.5 and 0.25, with 0.25 remaining.
		for (double v : vs) {
			ws.add(v*remaining);
			remaining *= 1 - v;
		}
		dirty = false;
	}
}
