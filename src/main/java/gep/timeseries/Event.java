/*
 * Models an interval [left, right] on a nonnegative time axis that carries a contents value. The
 * static pair methods read a boundary between two adjacent events after checking that the first
 * ends where the second begins.
 */
package gep.timeseries;

import nuts.util.MathUtils;

public class Event<S> {
	public final double _right;
	public final double _left;
	public final S _contents;

	public Event(double left, double right, S contents) {
		// Rejects reversed, negative-start or NaN bounds; a zero-length event with left equal to
		// right is allowed.
		if (right < left || left < 0 || Double.isNaN(left) || Double.isNaN(right)) throw new RuntimeException();
		_left = left;
		_right = right;
		_contents = contents;
	}
	public double right() {
		return _right;
	}
	public double delta() {
		return _right - _left;
	}
	@Override
	public String toString() {
		return "[" + this._left + "," + this._right + "," + this._contents +"]";
	}
	public static <S> double left(Event<S> e1, Event<S> e2) {
		MathUtils.checkClose(e1._right, e2._left);
		return e2._left;
	}	
	public static <S> double right(Event<S> e1, Event<S> e2) {
		MathUtils.checkClose(e1._right, e2._left);
		return e2._right;
	}
	/**
	 * Returns the earlier event's contents, whereas left and right return the later event's
	 * bounds.
	 */
	public static <S> S contents(Event<S> e1, Event<S> e2) {
		MathUtils.checkClose(e1._right, e2._left);
		return e1._contents;
	}
	public static <S> S tempcontents(Event<S> e1) {
		return e1._contents;
	}
}
