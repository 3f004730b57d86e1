/*
 * Exposes another Sticks object read-only. Every query forwards to it, so results track its later
 * changes, while add and updateV throw UnsupportedOperationException.
 */
package slice.stickrep;

import java.util.List;

/**
 * Read-only view of other sticks (it follows their changes).
 */
public class ImmutableSticks implements Sticks {

	/**
	 * Held by reference, not copied, so the owner can still change it through the original object.
	 */
	private final Sticks sticks;

	public ImmutableSticks(Sticks sticks) {
		this.sticks = sticks;
	}

	public int nSticks() {
		return sticks.nSticks();
	}

	public void add(double v) {
		throw new UnsupportedOperationException();
	}

	public void updateV(int k, double v) {
		throw new UnsupportedOperationException();
	}

	public double retreiveV(int k) {
		return sticks.retreiveV(k);
	}

	public double retreiveW(int k) {
		return sticks.retreiveW(k);
	}

	public double remainingStickLength() {
		return sticks.remainingStickLength();
	}

	public int retreiveIndex(double x) {
		return sticks.retreiveIndex(x);
	}

	public List<Integer> largeSticks(double u) {
		return sticks.largeSticks(u);
	}
}
